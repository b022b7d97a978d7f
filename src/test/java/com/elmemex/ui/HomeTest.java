/*
 * UI tests for the tabbed home (RulerHomeTabActivity), the classic home (RulerHomeActivity) and
 * the more-tools page. For non-VIP users, ruler and distance buttons lead to PayActivity. For VIP
 * users they lead to the tool, passing through PermissionActivity while CAMERA is missing. Other
 * tools show a rationale dialog and then request their own permissions. The static helpers
 * tabHome, idle, next and assertStarted are reused by PayTest, and freshPrefs resets SPUtil before
 * each test.
 */
package com.elmemex.ui;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.LocationManager;
import android.provider.Settings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.elmemex.base.util.SPUtil;
import com.elmemex.measure.R;
import com.elmemex.ui.activity.*;
import com.google.android.material.tabs.TabLayout;
import com.yanzhenjie.permission.PermissionActivity;
import java.io.File;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * A stored user with msg OK, vip 1 and vip_level 13 and no expiry field; level 13 with vip 1
     * also passes isVip(true) in GetDataUtilsTest.
     */
    static final String VIP = "{\"msg\":\"OK\",\"data\":{\"id\":1,\"vip\":1,\"vip_level\":13}}";

    /**
     * Sets SPUtil's private static instance field to null by reflection before each test; PayTest
     * calls it too.
     */
    @Before
    public void freshPrefs() throws Exception {
        Field f = SPUtil.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Registers target/sd as external storage before launch, then idles so work posted during
     * setup has run.
     */
    static Activity tabHome() {
        File sd = new File("target/sd");
        sd.mkdirs();
        ShadowEnvironment.addExternalDir(sd.getAbsolutePath());
        Activity a = Robolectric.buildActivity(RulerHomeTabActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next started intent, or null when none was started, in which case assertStarted
     * fails with a NullPointerException.
     */
    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static void assertStarted(Activity a, Class<?> cls) {
        assertEquals(cls.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void tabHomeTabsAndExitDialog() {
        Activity a = tabHome();
        TabLayout tabs = a.findViewById(R.id.tableLayout);
        String[] titles = {"首页", "空间清理", "内存状态", "我的"};
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tabTitle)).getText());
        // Selecting the last tab moves the ViewPager to page 3 and sets the title to the mine
        // page, which shows its VIP row.
        tabs.getTabAt(3).select();
        idle();
        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("我的", ((TextView) a.findViewById(R.id.base_title)).getText());
        assertNotNull(a.findViewById(R.id.rl_mine_vip));
        // Back shows an exit dialog, and its button1 (the positive button) finishes the activity.
        a.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void classicHomeMenuAndTools() {
        Activity a = Robolectric.buildActivity(RulerHomeActivity.class).setup().get();
        // Without a stored user, the ruler and distance buttons both open PayActivity.
        a.findViewById(R.id.base_right_icon).performClick();
        assertStarted(a, OtherToolsActivity.class);
        a.findViewById(R.id.rulerBtn).performClick();
        assertStarted(a, PayActivity.class);
        a.findViewById(R.id.distanceBtn).performClick();
        assertStarted(a, PayActivity.class);
        // The VIP user is written mid-test and the next click already follows it, so VIP state is
        // read on each click.
        SPUtil.getInstance().putString("userbean", VIP);
        a.findViewById(R.id.rulerBtn).performClick();
        assertStarted(a, RulerActivity.class);
        a.findViewById(R.id.distanceBtn).performClick();
        // Distance needs CAMERA, so PermissionActivity comes first; after the grant, the same
        // click opens RangingActivity.
        assertStarted(a, PermissionActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        a.findViewById(R.id.distanceBtn).performClick();
        assertStarted(a, RangingActivity.class);
        // In the classic home, back shows a dialog but does not finish by itself.
        a.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void toolButtonsOfTabHome() {
        Activity a = tabHome();
        a.findViewById(R.id.rulerBtn2).performClick();
        assertStarted(a, PayActivity.class);
        a.findViewById(R.id.distanceBtn2).performClick();
        assertStarted(a, PayActivity.class);
        // The gradienter opens at once, with no payment or permission step.
        a.findViewById(R.id.gradienterBtn2).performClick();
        assertStarted(a, HorizontalActivity.class);
        // Each row holds a button id, the activity it should open, and the permissions it
        // requests. Only the first permission is compared; the compass row lists two.
        Object[][] tools = {{R.id.cycleRulerBtn2, CycleRulerActivity.class, CAMERA},
                {R.id.markBtn2, HandleActivity.class, CAMERA}, {R.id.mirror, MirrorActivity.class, CAMERA},
                {R.id.dbBtn2, SoundActivity.class, RECORD_AUDIO},
                {R.id.compassBtn2, CompassActivity.class, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}};
        for (Object[] t : tools) {
            a.findViewById((Integer) t[0]).performClick();
            // Every tool here first shows a rationale dialog, and its positive button starts
            // PermissionActivity.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent ask = next(a);
            assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
            Activity p = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
            String[] perms = shadowOf(p).getLastRequestedPermission().requestedPermissions;
            assertEquals(t[2], perms[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
            // new int[perms.length] is all zeros, which is PERMISSION_GRANTED for every entry.
            p.onRequestPermissionsResult(1, perms, new int[perms.length]);
            Intent tool = next(a);
            assertEquals(((Class<?>) t[1]).getName(), tool.getComponent().getClassName());
            // Each tool activity runs through to destroy, and its permissions are revoked, so the
            // next tool that shares CAMERA asks again.
            Robolectric.buildActivity((Class<? extends Activity>) t[1], tool).setup().pause().stop().destroy();
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(perms);
        }
    }

    @Test
    public void vipGoesToRulerAndRanging() {
        SPUtil.getInstance().putString("userbean", VIP);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        Activity a = tabHome();
        a.findViewById(R.id.rulerBtn2).performClick();
        assertStarted(a, RulerActivity.class);
        a.findViewById(R.id.distanceBtn2).performClick();
        assertStarted(a, RangingActivity.class);
    }

    @Test
    public void flashlightOnAndOffInBothHomes() {
        Activity a = tabHome();
        // Before FEATURE_CAMERA_FLASH is set, the flash button only shows the tips_flash toast.
        a.findViewById(R.id.flashBtn2).performClick();
        assertEquals(a.getString(R.string.tips_flash), ShadowToast.getTextOfLatestToast());
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cm = a.getSystemService(CameraManager.class);
        for (int facing : new int[] {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            // LENS_FACING_BACK is 1 and FRONT is 0, so 1 - facing gives the back camera id "0" and
            // the front camera id "1"; only "0" is expected to light.
            shadowOf(cm).addCamera("" + (1 - facing), c);
        }
        Activity classic = Robolectric.buildActivity(RulerHomeActivity.class).setup().get();
        // Each button is pressed twice, so the torch ends off before the other home's button is
        // tried.
        for (android.view.View b : new android.view.View[] {a.findViewById(R.id.flashBtn2), classic.findViewById(R.id.flashBtn)}) {
            b.performClick();
            assertTrue(shadowOf(cm).getTorchMode("0"));
            b.performClick();
            assertFalse(shadowOf(cm).getTorchMode("0"));
        }
    }

    @Test
    public void morePage() {
        Activity a = Robolectric.buildActivity(OtherToolsActivity.class).setup().get();
        a.findViewById(R.id.rl_mine_update).performClick();
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.rl_about_us).performClick();
        assertStarted(a, AboutUsActivity.class);
        a.findViewById(R.id.rl_mine_feedback).performClick();
        assertStarted(a, FeedBackActivity.class);
        // With GPS disabled, the weather entry toasts openLocation and opens location settings.
        // Once GPS is enabled it goes to PermissionActivity, since no location permission is
        // granted.
        shadowOf(a.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        a.findViewById(R.id.ll_weather).performClick();
        assertEquals(a.getString(R.string.openLocation), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(a).getAction());
        shadowOf(a.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        a.findViewById(R.id.ll_weather).performClick();
        assertStarted(a, PermissionActivity.class);
    }
}
