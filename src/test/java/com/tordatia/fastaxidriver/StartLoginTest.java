package com.tordatia.fastaxidriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tordatia.fastaxidriver.activity.ActivityAuthIds;
import com.tordatia.fastaxidriver.activity.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

    @Test
    public void launcherWithNothingSavedOpensServerAddressForm() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAuthIds.class.getName(), next.getComponent().getClassName());
        ActivityAuthIds form = Robolectric.buildActivity(ActivityAuthIds.class, next).setup().get();
        assertNotNull(form.findViewById(R.id.ip1Form));
        assertNotNull(form.findViewById(R.id.saveSettingsButton));
    }
}
