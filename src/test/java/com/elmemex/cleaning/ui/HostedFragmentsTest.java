/*
 * Tests the fragments on the cleaning home tab by hosting each one alone in a bare
 * AppCompatActivity, without the full home screen. Some tests run the file scan first with scan,
 * then check the sizes and lists the fragment shows. Others follow its entries into the APK
 * manager, the QQ/WeChat received-files screen and the float-ball screen. A back-stack test checks
 * that a fragment whose view was destroyed during the scan still fills its figures after it
 * returns.
 */
package com.elmemex.cleaning.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.elmemex.cleaning.R;
import com.elmemex.cleaning.adapter.PhotoAndFileAdapter_;
import com.google.android.material.tabs.TabLayout;
import com.elmemex.cleaning.ui.activity.*;
import com.elmemex.cleaning.ui.fragment.*;
import java.io.File;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class HostedFragmentsTest extends UiBase {
    /**
     * commitNow attaches the fragment synchronously, and idling then runs whatever its start-up
     * posted to the main looper.
     */
    static Activity host(Fragment f) {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        idle();
        return a;
    }

    @Test
    public void commonlyFragmentShowsSizes() throws Exception {
        // Same fake storage as the home test: 307,200 bytes used and 102,400 available, which the
        // summary line must show.
        ShadowStatFs.registerStats(root, 100, 50, 25);
        f("Music/a.mp3", 2048);
        f("Download/d.pdf", 1024);
        f("Download/x.apk", 3072);
        f("DCIM/Camera/v.mp4", 5120);
        f("DCIM/Camera/p.jpg", 1536);
        // The scan runs before the fragment is hosted, so it reads figures that are already
        // complete.
        scan();
        Activity a = host(new CommonlyFragment());
        until(() -> text(a, R.id.videoSize).equals(size(5120)) && text(a, R.id.musicSize).equals(size(2048)));
        assertEquals(size(1536), text(a, R.id.pictureSize));
        assertEquals(size(1024), text(a, R.id.docSize));
        assertEquals(size(3072), text(a, R.id.packageSize));
        assertEquals(a.getString(R.string.allfileDes, size(307200), size(102400)), text(a, R.id.allFileDescribe));
    }

    @Test
    public void apkManagerSortsSelectsDeletes() throws Exception {
        // The three APKs are 1000, 3000 and 5000 bytes, which gives a clear order for both sort
        // options.
        File s = f("Download/s.apk", 1000), l = f("Download/l.apk", 5000);
        f("Download/m.apk", 3000);
        scan();
        Activity m = tap(host(new CommonlyFragment()), R.id.Apk, SoftwareManagerActivity.class);
        assertEquals(m.getString(R.string.apkManager), text(m, R.id.base_title));
        RecyclerView rv = sort(m, 0, R.id.recyclerView);
        assertTrue(at(rv, "l.apk") < at(rv, "s.apk"));
        rv = sort(m, 1, R.id.recyclerView);
        assertTrue(at(rv, "s.apk") < at(rv, "l.apk"));
        rv.getChildAt(at(rv, "s.apk")).findViewById(R.id.clnlib_check).performClick();
        // No confirmation dialog is answered here: the click alone must delete the checked APK and
        // drop its row.
        m.findViewById(R.id.buttonClean).performClick();
        until(() -> !s.exists() && at(list(m, R.id.recyclerView), "s.apk") < 0);
        assertTrue(l.exists());
        row(m, R.id.recyclerView, "l.apk").findViewById(R.id.clnlib_check).performClick();
        m.findViewById(R.id.buttonClean).performClick();
        until(() -> !l.exists());
        // m.apk was never checked, so it stays listed after both deletes.
        assertTrue(at(list(m, R.id.recyclerView), "m.apk") > 0);
    }

    @Test
    public void appCountAfterLeavingForTheBackStack() throws Exception {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        androidx.fragment.app.FragmentManager m = a.getSupportFragmentManager();
        m.beginTransaction().add(android.R.id.content, new CommonlyFragment()).commitNow();
        // The replace is put on the back stack, so the hosted fragment's view is destroyed while
        // the scan runs and is rebuilt on pop.
        m.beginTransaction().replace(android.R.id.content, new Fragment()).addToBackStack(null).commit();
        m.executePendingTransactions();
        scan();
        m.popBackStackImmediate();
        // After the pop, the rebuilt view must still fill the app count from the scan that ran
        // while it was away.
        until(() -> !text(a, R.id.appSize).isEmpty());
    }

    @Test
    public void receivedFilesOfQqAndWeChat() throws Exception {
        // The WeChat document, the QQ file and the WeChat picture sit in different folders, and
        // each screen must pick only its own.
        File w = f("Download/WeiXin/w.docx", 600), q = f("tencent/QQfile_recv/q.txt", 300);
        f("Pictures/WeiXin/p.jpg", 200);
        Activity c = host(new CommonlyFragment());
        Activity qa = tap(c, R.id.QQ, QQAndWeFileActivity.class);
        until(() -> has(list(qa, R.id.recyclerView), "q.txt"));
        assertFalse(has(list(qa, R.id.recyclerView), "w.docx"));
        Activity wa = tap(c, R.id.Wechat, QQAndWeFileActivity.class);
        until(() -> has(list(wa, R.id.recyclerView), "w.docx"));
        assertFalse(has(list(wa, R.id.recyclerView), "p.jpg"));
        assertEquals(wa.getString(R.string.cleanui_saved_media), ((TabLayout) wa.findViewById(R.id.qqAndWeFileTabs)).getTabAt(1).getText());
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, so this
        // finds the second page, which holds the saved media.
        Fragment saved = ((AppCompatActivity) wa).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.qqAndWeFilePager + ":1");
        RecyclerView rv = saved.requireView().findViewById(R.id.recyclerView);
        PhotoAndFileAdapter_ grid = (PhotoAndFileAdapter_) rv.getAdapter();
        // The grid has one group, for the single WeChat picture.
        until(() -> grid.getData().size() == 1);
        GridLayoutManager.SpanSizeLookup span = ((GridLayoutManager) rv.getLayoutManager()).getSpanSizeLookup();
        assertEquals(4, span.getSpanSize(0)); // the month header takes the whole row
        assertEquals(1, span.getSpanSize(1));
        assertTrue(grid.getData().get(0).getItemData().get(0).getAbsolutePath().endsWith("WeiXin/p.jpg"));
        // allChoose and clean act on the first page, so only the WeChat document is deleted and
        // the QQ file stays.
        wa.findViewById(R.id.allChoose).performClick();
        wa.findViewById(R.id.clean).performClick();
        yes();
        until(() -> !w.exists());
        assertTrue(q.exists());
    }

    @Test
    public void myFragmentClearsDefaultsOnceAndOpensFloatBall() throws Exception {
        Activity a = host(new MyFragment());
        PackageManager pm = a.getPackageManager();
        // A preferred activity is registered so that the first click has a default to clear.
        pm.addPreferredActivity(new IntentFilter(Intent.ACTION_VIEW), 0, null, new ComponentName(a, PreviewActivity.class));
        a.findViewById(R.id.rl_clean).performClick();
        // After the first click, no preferred activities remain for this package.
        assertEquals(0, pm.getPreferredActivities(new ArrayList<>(), new ArrayList<>(), a.getPackageName()));
        a.findViewById(R.id.rl_clean).performClick();
        // Across both clicks, exactly one toast is shown, with the success text.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.cleanSuccess), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.floatSwitch).performClick();
        assertEquals(DesktopZSActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
