/*
 * Small static helpers: one maps a numeric status code to its localized string, one judges from
 * Build.PRODUCT whether the app runs in an emulator image, and one checks whether the location
 * service offers a GPS provider. The first and last reach resources and system services through
 * TordaTiaDriver.getAppContext, and none of them keep state between calls.
 */
package com.tordatia.fastaxidriver.storage;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;

import java.util.List;

public class DriverUtils {
    /**
     * Codes 1 to 12 map to status_1 through status_12. Any other code, such as 0 or 13, matches no
     * case and returns the empty string.
     */
    public static String statusText(int status) {
        String status_msg = "";

        switch(status) {
            case 1 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_1); break;
            case 2 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_2); break;
            case 3 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_3); break;
            case 4 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_4); break;
            case 5 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_5); break;
            case 6 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_6); break;
            case 7 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_7); break;
            case 8 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_8); break;
            case 9 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_9); break;
            case 10 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_10); break;
            case 11 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_11); break;
            case 12 : status_msg = TordaTiaDriver.getAppContext().getString(R.string.status_12); break;
        }

        return status_msg;
    }

    public static boolean isEmulator() {
        String prod = Build.PRODUCT;
        // True when the product is exactly "sdk" or contains "_sdk" or "sdk_", so "sdk_phone_x86"
        // matches. A null product gives false.
        return prod != null && (prod.equals("sdk") || prod.contains("_sdk") || prod.contains("sdk_"));
    }

    public static boolean hasGpsProvider() {
        boolean res = false;
        LocationManager locManager = (LocationManager) TordaTiaDriver.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // A missing service or provider list leaves res false instead of throwing.
        if(locManager != null) {
            List<String> locProviders = locManager.getAllProviders();
            if(locProviders != null && locProviders.contains(LocationManager.GPS_PROVIDER)) res = true;
        }
        return res;
    }
}
