/*
 * Tests the battery module's screens: the memory tab of RulerHomeTabActivity, BatteryInfoFragment
 * and ChargeFragment. battery posts a sticky ACTION_BATTERY_CHANGED that the fragments read. host
 * attaches a fragment to a bare AppCompatActivity and stores it in a, where text, click and next
 * read views and started intents. Save-button tests vary two things: whether a usage-access
 * settings screen resolves, and whether usage stats exist.
 */
package com.ixravo.module_battery.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.os.*;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.*;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.elmemex.base.GuideActivity;
import com.elmemex.ui.activity.RulerHomeTabActivity;
import com.google.android.material.tabs.TabLayout;
import com.ixravo.module_battery.R;
import com.ixravo.module_battery.ui.activity.*;
import java.io.File;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class BatteryFragmentsTest {
    /**
     * A fresh temporary folder serves as external storage for each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    Activity a;

    /**
     * Because the scale is 100, level is a plain percentage. A voltage of 3850 mV shows as 3.85V
     * and 315 tenths of a degree as 31.5℃. The broadcast is sticky, so a fragment attached later
     * still receives it.
     */
    void battery(int level, int status, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3850).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void host(Fragment f) {
        AppCompatActivity h = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously; idling then runs its posted work.
        h.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        a = h;
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String next() {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Explicit intents yield a class name and settings intents yield their action, so both
        // kinds compare as plain strings.
        return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void memoryTabShowsMemoryStorageAndProcessor() throws Exception {
        ShadowEnvironment.addExternalDir(tmp.getRoot().getAbsolutePath());
        File ext = Environment.getExternalStorageDirectory();
        // 25 of 100 blocks are available, so 75% is used. Memory is 4 GiB total with 1 GiB
        // available (4L << 30 and 1L << 30), also 75% used.
        ShadowStatFs.registerStats(ext, 100, 25, 25);
        a = Robolectric.buildActivity(RulerHomeTabActivity.class).setup().get();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4L << 30;
        mi.availMem = 1L << 30;
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        ((TabLayout) a.findViewById(com.elmemex.measure.R.id.tableLayout)).getTabAt(2).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("75%", text(R.id.memoryPer));
        assertEquals(Formatter.formatFileSize(a, mi.totalMem), text(R.id.memTotalValue));
        assertEquals(Formatter.formatFileSize(a, mi.availMem), text(R.id.haveMemory));
        assertEquals("75%", text(R.id.cpuPer));
        // haveCpu shows available storage, 25 blocks times BLOCK_SIZE.
        assertEquals(Formatter.formatFileSize(a, 25L * ShadowStatFs.BLOCK_SIZE), text(R.id.haveCpu));
        assertTrue(text(R.id.coresValue).matches("[1-9]\\d*核"));
        assertFalse(text(R.id.cpuHardwareValue).isEmpty());
        assertFalse(text(R.id.maxFreqValue).isEmpty());
        assertFalse(text(R.id.cachedMemValue).isEmpty());
        for (int id : new int[] {R.id.memoryCircleProgress, R.id.cpuCircleProgress}) {
            View ring = a.findViewById(id);
            // The bitmap is filled with the card background before the ring is drawn. Both the
            // primary arc colour and the track colour must then appear, and the ring must already
            // have a non-zero size.
            Bitmap bm = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
            bm.eraseColor(a.getColor(R.color.bat_card_bg));
            ring.draw(new Canvas(bm));
            int[] px = new int[bm.getWidth() * bm.getHeight()];
            bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
            Set<Integer> seen = new HashSet<>();
            for (int p : px) seen.add(p);
            assertTrue(seen.contains(a.getColor(R.color.bat_primary)) && seen.contains(a.getColor(R.color.bat_ring_track)));
        }
    }

    @Test
    public void batteryInfoShowsBroadcast() {
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        host(new BatteryInfoFragment());
        assertEquals("50%", text(R.id.batteryLevel));
        assertEquals("正在充电", text(R.id.batteryStatusValue));
        assertEquals("良好", text(R.id.batteryHealthValue));
        assertEquals("交流电源", text(R.id.batteryPluggedValue));
        assertEquals("3.85V", text(R.id.batteryVoltageValue));
        assertEquals("31.5℃", text(R.id.batteryTemperatureValue));
        assertEquals("Li-ion", text(R.id.batteryTechnologyValue));
        // At 50% and charging, the info screen expects five hours of use, while ChargeFragment
        // below expects 2 h 30 min left.
        assertEquals("预计可使用时间5小时0分钟", text(R.id.availableTime));
    }

    /**
     * Registers a settings activity resolving ACTION_USAGE_ACCESS_SETTINGS; without it, save goes
     * straight to SaveElectricityActivity, as the last save test shows.
     */
    void usageSettingsScreen() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Usage";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), ri);
    }

    @Test
    public void saveWithoutUsageAccessAsksThenOpensSettingsAndGuide() {
        usageSettingsScreen();
        host(new BatteryInfoFragment());
        // Without usage access the first click only shows a dialog. Its positive button starts
        // GuideActivity and then usage settings, and next pops them in that order.
        click(R.id.saveElectricity);
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GuideActivity.class.getName(), next());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next());
    }

    @Test
    public void saveWithUsageAccessOptimizesOnlyWhenForegroundAppChanged() {
        usageSettingsScreen();
        // One usage entry for another package is recorded. The first save then opens
        // OptimizeActivity, and a second save with the same data opens SaveElectricityActivity.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName("com.other").setFirstTimeStamp(1).setLastTimeStamp(2).build());
        host(new BatteryInfoFragment());
        click(R.id.saveElectricity);
        assertEquals(OptimizeActivity.class.getName(), next());
        click(R.id.saveElectricity);
        assertEquals(SaveElectricityActivity.class.getName(), next());
    }

    @Test
    public void saveWithoutUsageSettingsScreenOpensSaveScreen() {
        host(new BatteryInfoFragment());
        click(R.id.saveElectricity);
        assertEquals(SaveElectricityActivity.class.getName(), next());
    }

    @Test
    public void chargeShowsChargingThenNotChargingAndAbout() {
        // USB charging at 50% shows the charge view, 2 h 30 min remaining, and fastCharge checked.
        battery(50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        host(new ChargeFragment());
        ViewSwitcher vs = a.findViewById(R.id.chargeViewSwitcher);
        assertEquals(R.id.charge, vs.getCurrentView().getId());
        assertEquals("2", text(R.id.remainingTimeValueHour));
        assertEquals("30", text(R.id.remainingTimeValueMinute));
        assertEquals("50%", text(R.id.currentElectricQuantityValue));
        assertEquals(R.id.fastCharge, ((RadioGroup) a.findViewById(R.id.chargeStatic)).getCheckedRadioButtonId());
        // Discharging at 96% switches to the notCharge view and clears the radio group; -1 means
        // none is checked.
        battery(96, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(R.id.notCharge, vs.getCurrentView().getId());
        assertEquals("放电中", text(R.id.notCharge));
        assertEquals(-1, ((RadioGroup) a.findViewById(R.id.chargeStatic)).getCheckedRadioButtonId());
        // The about button shows a popup whose first child carries the bat_about_fast text.
        click(R.id.batteryAbout);
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        assertTrue(p.isShowing());
        assertEquals(a.getString(R.string.bat_about_fast),
                ((TextView) ((LinearLayout) p.getContentView()).getChildAt(0)).getText().toString());
    }
}
