/*
 * Turns a server reply into driver profile values and hands them to a ProfileListener. The reply
 * must be a JSON object whose "packet" string holds a JSON array, and only the array's first
 * element is read. Fields f1 to f22 are passed in the same order as DriverProfile's constructor
 * arguments. A successful parse calls onProfile; empty or "null" input, a "null" packet or any
 * JSONException calls onFailure instead.
 */
package com.tordatia.fastaxidriver.parser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.tordatia.fastaxidriver.TordaTiaDriver;
import com.tordatia.fastaxidriver.R;
import com.tordatia.fastaxidriver.callbacks.ProfileListener;
import com.tordatia.fastaxidriver.misc.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverProfileParser {

    @SuppressWarnings("ConstantConditions")
    public static void parse(String string, ProfileListener listener) {
        if (string != null && !string.isEmpty() && !string.equals("null")) {
            try {
                JSONObject result = new JSONObject(string);
                string = result.getString("packet");
                if (!string.equals("null")) {
                    JSONArray array = new JSONArray(string);
                    // An empty array makes getJSONObject(0) throw JSONException, which ends in
                    // onFailure.
                    JSONObject profile = array.getJSONObject(0);
                    String name = profile.optString("f1");
                    String workPhone = profile.optString("f2");
                    // Unlike the fields around it, f3 uses getString, so a reply without f3 fails
                    // the whole parse. Missing optString fields become an empty string and missing
                    // optInt fields become 0.
                    String mobilePhone = profile.getString("f3");
                    int carId = profile.optInt("f4");
                    String carModel = profile.optString("f5");
                    int colorId = profile.optInt("f6");
                    String carNumber = profile.optString("f7");
                    String checker = profile.optString("f8");

                    // Photos arrive Base64-encoded; fall back to placeholder images when missing or malformed
                    String driverPhotoData = profile.optString("f9").equals("null") ? "" : profile.optString("f9");
                    Bitmap driverPhoto;
                    if (!driverPhotoData.isEmpty()) {
                        try {
                            // Base64.decode throws IllegalArgumentException on malformed input,
                            // and the catch turns that into the bundled placeholder instead of a
                            // failure.
                            driverPhoto = BitmapUtils.fromBytes(Base64.decode(driverPhotoData, Base64.NO_CLOSE));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            driverPhoto = BitmapFactory.decodeResource(TordaTiaDriver.getAppContext().getResources(),
                                    R.drawable.icon_no_driver_photo);
                        }
                    } else {
                        driverPhoto = BitmapFactory.decodeResource(TordaTiaDriver.getAppContext().getResources(),
                                R.drawable.icon_no_driver_photo);
                    }

                    // Follows the same steps as the driver photo, but falls back to the car
                    // placeholder image.
                    String carPhotoData = profile.optString("f10").equals("null") ? "" : profile.optString("f10");
                    Bitmap carPhoto;
                    if (!carPhotoData.isEmpty()) {
                        try {
                            carPhoto = BitmapUtils.fromBytes(Base64.decode(carPhotoData, Base64.NO_CLOSE));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            carPhoto = BitmapFactory.decodeResource(TordaTiaDriver.getAppContext().getResources(),
                                    R.drawable.icon_no_car_photo);
                        }
                    } else {
                        carPhoto = BitmapFactory.decodeResource(TordaTiaDriver.getAppContext().getResources(),
                                R.drawable.icon_no_car_photo);
                    }

                    // A missing f11 gives NaN from optDouble. Flags f14 to f21 are true only when
                    // the value is exactly 1, so a missing flag reads as false.
                    listener.onProfile(
                            name,
                            workPhone,
                            mobilePhone,
                            carId,
                            carModel,
                            colorId,
                            carNumber,
                            checker,
                            driverPhoto,
                            carPhoto,
                            profile.optDouble("f11"),
                            profile.optInt("f12"),
                            profile.optInt("f13"),
                            profile.optInt("f14") == 1,
                            profile.optInt("f15") == 1,
                            profile.optInt("f16") == 1,
                            profile.optInt("f17") == 1,
                            profile.optInt("f18") == 1,
                            profile.optInt("f19") == 1,
                            profile.optInt("f20") == 1,
                            profile.optInt("f21") == 1,
                            profile.optInt("f22")
                    );
                } else {
                    // A "packet" holding the text "null" means there is no profile, which is
                    // reported as a failure.
                    listener.onFailure();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailure();
            }
        } else {
            listener.onFailure();
        }
    }
}
