package com.fenlara.softphone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromTheLauncherWithThePluginLoaded() {
        Page page = new Page(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertNotNull(page.activity.getBridge().getPlugin("SoftphoneNative"));
        assertTrue(MainActivity.inForeground);
        page.controller.pause();
        assertFalse(MainActivity.inForeground);
        page.controller.resume();
        assertTrue(MainActivity.inForeground);
    }
}
