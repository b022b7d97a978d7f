/*
 * Checks that LightSwitchReceiver toggles the torch on each broadcast. With no cameras it shows a
 * no-flash toast. With cameras added, it drives camera "1", the one with a flash that is not
 * front-facing, on and then off.
 */
package com.elmemex.cleaning.recriver;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LightSwitchReceiverTest {
    @Test
    public void eachTapTogglesTheFlashCamerasTorch() {
        var app = RuntimeEnvironment.getApplication();
        // The open flag is static, so it is reset to make the first tap turn the torch on.
        LightSwitchReceiver.Companion.setOpen(false);
        var r = new LightSwitchReceiver();
        // The intent is null, so the receiver's behaviour here cannot depend on intent contents.
        r.onReceive(app, null);
        assertEquals("此设备没有闪光灯", ShadowToast.getTextOfLatestToast());
        var cm = shadowOf(app.getSystemService(CameraManager.class));
        var flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // Camera "0" has no flash and camera "2" faces front; only camera "1" should be switched.
        cm.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cm.addCamera("1", flash);
        var front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        cm.addCamera("2", front);
        r.onReceive(app, null);
        assertTrue(cm.getTorchMode("1"));
        r.onReceive(app, null);
        assertFalse(cm.getTorchMode("1"));
    }
}
