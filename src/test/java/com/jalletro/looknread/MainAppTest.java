package com.jalletro.looknread;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.jalletro.looknread.domain.model.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    @Test
    public void startMakesAndStoresTheDefaultsWithTheFrontCameraProbed() throws Exception {
        Host.start(true);
        assertFalse(MainApp.getSetting().getFaceDetetctionVisible());

        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        CameraManager cameras = (CameraManager) MainApp.getContext().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("1", front);
        // the stored defaults are read back: the camera is probed only when nothing is stored
        MainApp.readSettings();
        assertFalse(MainApp.getSetting().getFaceDetetctionVisible());

        MainApp.cleanCachePreference();
        MainApp.readSettings();
        Setting setting = MainApp.getSetting();
        assertTrue(setting.getFaceDetetctionVisible());
        assertEquals(Integer.valueOf(7), setting.getSpeed());
        assertEquals(Setting.ESTIMATION_MODE_VALUE, setting.getMode());
        assertEquals(13, setting.getActiveSymbols().length);
    }

    @Test
    public void averageTimeFallsSteeplyBelowSpeedTenAndGentlyAbove() throws Exception {
        Host.start(true);
        Setting setting = MainApp.getSetting();
        setting.setLanguage("es");
        setting.setSpeed(10);
        assertEquals(Integer.valueOf(61), MainApp.getAverageTime());
        setting.setSpeed(4);
        assertEquals(Integer.valueOf(95), MainApp.getAverageTime());
        setting.setSpeed(20);
        assertEquals(Integer.valueOf(48), MainApp.getAverageTime());
        setting.setLanguage("en");
        assertEquals(Integer.valueOf(47), MainApp.getAverageTime());
    }
}
