package com.dranetra;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dranetra.activities.WelcomeActivity;
import com.dranetra.activities.home.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launcherOnEmptyInstallOpensWelcome() throws Exception {
        ServerSupport.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, main).setup().get();
        assertEquals(WelcomeActivity.class.getName(), TestSupport.nextStarted(launch).getComponent().getClassName());
    }
}
