/*
 * Drives the home screen's cleaning entries end to end under Robolectric, using the storage and
 * screen helpers inherited from UiBase. Each test seeds sized files or fake system state, opens
 * the home activity, and follows each click into the next screen by building that activity from
 * the intent its launcher started. Dialogs are answered through the latest ShadowDialog.
 * Asynchronous scans and deletions are awaited with until, which idles the main looper between
 * polls. Each test then checks the figures shown and which files remain on disk.
 */
package com.elmemex.cleaning.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import com.elmemex.cleaning.notification.NotificationCleanService;
import java.util.Map;
import java.util.TreeMap;
import org.robolectric.shadow.api.Shadow;
import android.content.pm.*;
import android.hardware.camera2.*;
import android.view.View;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import com.elmemex.cleaning.R;
import com.elmemex.cleaning.file.ApplicationGarbageKt;
import com.elmemex.cleaning.ui.activity.*;
import com.elmemex.ui.activity.RulerHomeTabActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class CleanTabTest extends UiBase {
    /**
     * 301 shifted left by 20 is 301 MiB, or 315,621,376 bytes; the tests use it as the junk log
     * size and look for its formatted size on screen.
     */
    static final long BIG = 301L << 20;

    @Test
    public void storageFiguresAndGarbageTotal() throws Exception {
        // ShadowStatFs uses 4096-byte blocks, so this means 409,600 bytes in total with 102,400
        // (25 blocks) available. The used figure expected below is 409,600 − 102,400 = 307,200,
        // which is 75% of the total.
        ShadowStatFs.registerStats(root, 100, 50, 25);
        // The log goes under the second entry of the application garbage path list, so the home
        // scan counts it as junk.
        f(garbage(1) + "/a.log", BIG);
        Activity a = home();
        TextView out = a.findViewById(R.id.outFull);
        // The junk banner only becomes visible once the scan has finished, so its text is read
        // after this wait.
        until(() -> out.getVisibility() == View.VISIBLE);
        assertTrue(out.getText().toString().contains(size(BIG)));
        assertEquals("75%", text(a, R.id.usedStoragePer));
        assertEquals(size(307200), text(a, R.id.usedStorageValue));
        assertEquals(size(102400), text(a, R.id.haveStorageValue));
    }

    @Test
    public void junkCleanDeletesSelectedAndShowsSize() throws Exception {
        File log = f(garbage(1) + "/a.log", BIG);
        // The ad file is also junk, but it sits under the first ad garbage path, so it shows up as
        // a separate row in the clean screen.
        File ad = f(ApplicationGarbageKt.getAdGarbagePaths().get(0).getPath() + "/ad", 1000);
        Activity a = home();
        a.findViewById(R.id.batteryClean).performClick();
        // The junk screen is started for a result, so the same request is replayed into the home
        // activity later with the child's result code.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        BatteryCleanActivity b = Robolectric.buildActivity(BatteryCleanActivity.class, req).setup().get();
        Button clean = b.findViewById(R.id.clean);
        // The button label only reaches the total of both files, BIG + 1000 bytes, after the junk
        // screen's own scan completes.
        until(() -> clean.getText().equals(b.getString(R.string.cleanVar, size(BIG + 1000))));
        // Clicking the ad row's checkbox deselects it. That is why the ad file survives and the
        // completed size is BIG alone.
        row(b, R.id.recyclerView, b.getString(R.string.adGarbage)).findViewById(R.id.clnlib_check).performClick();
        clean.performClick();
        // button2 is the dialog's negative button. Cancelling must leave the screen without a
        // result, which stays RESULT_CANCELED.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        clean.performClick();
        yes();
        CompleteActivity c = open(b, CompleteActivity.class);
        assertTrue(text(c, R.id.completeSize).contains(size(BIG)));
        until(() -> !log.exists());
        assertTrue(ad.exists());
        // Handing the child's result back to the home activity is what hides the junk banner.
        shadowOf(a).receiveResult(req, shadowOf(b).getResultCode(), null);
        assertEquals(View.GONE, a.findViewById(R.id.outFull).getVisibility());
    }

    @Test
    public void pictureCleanDeletesCheckedScreenshots() throws Exception {
        // The two screenshots total 3000 bytes; the camera photo (500 bytes) must be listed but
        // not deleted.
        File s1 = f("Pictures/Screenshots/1.png", 1000), s2 = f("DCIM/Screenshots/2.png", 2000);
        File cam = f("DCIM/Camera/c.jpg", 500);
        PhotoCleanActivity p = tap(home(), R.id.batteryPicture, PhotoCleanActivity.class);
        String camText = p.getString(R.string.cleanui_picture_count_size, "1", size(500));
        until(() -> has(p.findViewById(R.id.photoCleanContainer), camText));
        // Rebinding the item at position 2 should leave its view1 hidden; the next line checks
        // this.
        list(p, R.id.screenshotRecyclerView).getAdapter().notifyItemChanged(2);
        assertEquals(View.GONE, list(p, R.id.screenshotRecyclerView).getChildAt(2).findViewById(R.id.view1).getVisibility());
        // allChoose on the screenshot group row selects both screenshots at once.
        row(p, R.id.screenshotRecyclerView, p.getString(R.string.screenshot)).findViewById(R.id.allChoose).performClick();
        p.findViewById(R.id.photoCleanButton).performClick();
        yes();
        // The completion screen receives 1000 + 2000 = 3000 bytes in its size extra.
        assertEquals(3000, sizeKey(p));
        until(() -> !s1.exists() && !s2.exists());
        assertTrue(cam.exists());
    }

    @Test
    public void shortVideoCleanDeletesAppCaches() throws Exception {
        // A 4000-byte file inside that app's cache folder under Android/data is what the
        // short-video scan should find.
        File v = f("Android/data/com.smile.gifmaker/cache/v.mp4", 4000);
        Activity s = tap(home(), R.id.batteryShortVideo, ShortVideoDesActivity2.class);
        until(() -> text(s, R.id.garbageState).equals(s.getString(R.string.cleanui_scan_done)));
        assertEquals(size(4000), text(s, R.id.garbageSize));
        s.findViewById(R.id.garbageClean).performClick();
        yes();
        assertEquals(4000, sizeKey(s));
        until(() -> !v.exists());
    }

    @Test
    public void qqAndWeChatCleanDeleteCacheKeepChatFiles() throws Exception {
        // The WeChat received document is 900 bytes and must survive cleaning.
        File log = f(garbage(1) + "/x.log", 3000), recv = f("Download/WeiXin/r.doc", 900);
        // A 700-byte log under garbage path index 3 is the only data the QQ screen should count.
        f(garbage(3) + "/q.log", 700);
        Activity a = home();
        Activity q = tap(a, R.id.batteryQQ, WeChatAndQQCleanActivity.class);
        assertEquals(q.getString(R.string.cleanui_qq_clean), text(q, R.id.base_title));
        // The QQ screen only counts the index-3 log: 700 bytes.
        until(() -> text(q, R.id.garbageSize).equals(size(700)));
        Activity w = tap(a, R.id.batteryWechat, WeChatAndQQCleanActivity.class);
        until(() -> text(w, R.id.garbageState).equals(w.getString(R.string.cleanui_scan_done)));
        // The WeChat total shows 3000 + 900 = 3900 bytes, including the received document.
        assertEquals(size(3900), text(w, R.id.garbageSize));
        w.findViewById(R.id.garbageClean).performClick();
        yes();
        // Only the 3000-byte cache log is cleaned, so the completion size leaves out the 900-byte
        // received document.
        assertEquals(3000, sizeKey(w));
        until(() -> !log.exists());
        assertTrue(recv.exists());
    }

    @Test
    public void notificationCleanAsksAccessThenListsAndRemoves() throws Exception {
        Activity a = home();
        Activity n = tap(a, R.id.batteryNotification, NotificationCleanActivity.class);
        n.findViewById(R.id.notificationSetting).performClick();
        // Without listener access, the settings button sends the user to the system notification
        // listener settings.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(n).getNextStartedActivity().getAction());
        // Writing the listener component into the secure setting and connecting the service grants
        // the access that the next visit checks.
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(a, NotificationCleanService.class).flattenToString());
        NotificationCleanService s = Robolectric.setupService(NotificationCleanService.class);
        s.onListenerConnected();
        ShadowNotificationListenerService ss = Shadow.extract(s);
        // The package is installed so that the chat notification's row can show its label instead
        // of the package name.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.chat";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.chat";
        pi.applicationInfo.nonLocalizedLabel = "聊天";
        shadowOf(a.getPackageManager()).installPackage(pi);
        ss.addActiveNotification("com.chat", 1, new Notification.Builder(a, "c").setContentTitle("新消息").build());
        // This second notification is ongoing, and the assertions below expect it to be neither
        // listed nor removed.
        ss.addActiveNotification("com.music", 2, new Notification.Builder(a, "c").setContentTitle("播放中").setOngoing(true).build());
        n = tap(a, R.id.batteryNotification, NotificationCleanActivity.class);
        ListAdapter rows = ((ListView) n.findViewById(R.id.notificationList)).getAdapter();
        assertEquals(1, rows.getCount());
        // The row item is a map. Copying it into a TreeMap sorts the keys, so the string compared
        // is stable.
        assertEquals("{app=聊天, title=新消息}", new TreeMap<>((Map<?, ?>) rows.getItem(0)).toString());
        n.findViewById(R.id.notificationSetting).performClick();
        // With access granted, the same button clears the listed notification and opens the
        // completion screen with a count of 1.
        assertEquals(n.getString(R.string.cleanui_notification_done, "1"), text(open(n, CompleteActivity.class), R.id.completeSize));
        assertEquals("com.music", s.getActiveNotifications()[0].getPackageName());
        assertEquals(1, s.getActiveNotifications().length);
    }

    @Test
    public void softwareManagerSortsAndUninstalls() throws Exception {
        // Each fake package points its sourceDir at a real file under Android/obb, so the manager
        // has a file to measure.
        for (String p : new String[] {"com.a.small", "com.a.large"}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = p;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = p;
            // Both names are 11 characters long, so p.length() * 100 makes each file 1100 bytes.
            pi.applicationInfo.sourceDir = f("Android/obb/" + p, p.length() * 100).getPath();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        }
        Activity a = home();
        a.findViewById(R.id.batterySoftware).performClick();
        ActivityController<SoftwareManagerActivity> c =
                Robolectric.buildActivity(SoftwareManagerActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        Activity s = c.get();
        // Both packages are listed only after the app scan finishes.
        until(() -> at(list(s, R.id.recyclerView), "com.a.large") >= 0);
        RecyclerView rv = sort(s, 1, R.id.recyclerView);
        assertTrue(at(rv, "com.a.small") < at(rv, "com.a.large"));
        row(s, R.id.recyclerView, "com.a.large").findViewById(R.id.clnlib_check).performClick();
        s.findViewById(R.id.buttonClean).performClick();
        // Uninstalling is handed to the system through ACTION_DELETE. The loop only peeks at the
        // intent so that the next line can still take it.
        until(() -> { Intent i = shadowOf(s).peekNextStartedActivity(); return i != null && Intent.ACTION_DELETE.equals(i.getAction()); });
        assertEquals("package:com.a.large", shadowOf(s).getNextStartedActivity().getDataString());
        // The package is removed by hand, and pause then resume makes the screen reload without
        // it.
        shadowOf(s.getPackageManager()).removePackage("com.a.large");
        c.pause().resume();
        assertEquals(-1, at(list(s, R.id.recyclerView), "com.a.large"));
    }

    @Test
    public void notificationButtonsOpenHomeSoftwareAndTorch() throws Exception {
        Activity a = home();
        CameraManager cm = a.getSystemService(CameraManager.class);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The camera must report a flash unit, or the torch button has no camera to switch.
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", cc);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Opening the home screen posts exactly one notification, and its id is 2421.
        assertEquals(1, shadowOf(nm).size());
        // The notification's RemoteViews are inflated into a real view tree so that its buttons
        // can be clicked.
        View v = shadowOf(nm).getNotification(2421).contentView.apply(a, new FrameLayout(a));
        // The buttons start activities from the application context, so the intents are read from
        // the application's shadow.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        v.findViewById(R.id.clean).performClick();
        assertEquals(RulerHomeTabActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        v.findViewById(R.id.softwareManage).performClick();
        assertEquals(SoftwareManagerActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        v.findViewById(R.id.flashlight).performClick();
        // The torch change is only visible after the main looper has run.
        idle();
        assertTrue(shadowOf(cm).getTorchMode("0"));
        v.findViewById(R.id.flashlight).performClick();
        idle();
        assertFalse(shadowOf(cm).getTorchMode("0"));
    }
}
