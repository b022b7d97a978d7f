/*
 * Runs one full FileManager scan over planted files and checks how each file is classified and
 * what totals result. The first test collects every onNextFile as "type name" and waits for
 * onComplete. It also checks that a callback registered after completion still gets onComplete,
 * then compares totals from FileManager, MusicActivity and DocFragment. The second test plants
 * per-app cache and ad files under the garbage-scan root, opens BatteryCleanActivity and reads its
 * rendered rows and header size.
 */
package com.elmemex.cleaning.file;

import android.os.Environment;
import android.text.format.Formatter;
import android.widget.TextView;
import com.elmemex.cleaning.R;
import com.elmemex.cleaning.bean.AppBean;
import com.elmemex.cleaning.bean.FileBean;
import com.elmemex.cleaning.ui.activity.BatteryCleanActivity;
import com.elmemex.cleaning.ui.activity.MusicActivity;
import com.elmemex.cleaning.ui.fragment.DocFragment;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import static com.elmemex.cleaning.presenter.ScanPTest.*;
import static org.junit.Assert.*;

// Own sandbox: FileManager scans once per process.
@Config(instrumentedPackages = "com.elmemex.cleaning.file")
@RunWith(RobolectricTestRunner.class)
public class FileScanTest {
    @Test
    public void scanSortsFilesIntoKindsAndTotals() throws Exception {
        var root = Environment.getExternalStorageDirectory();
        // big.bin sits exactly at BIG_FILE_SIZE and is reported as bigFile, while near.bin is one
        // byte smaller and is absent from the expected list.
        put(root, "big.bin", (int) FileManager.BIG_FILE_SIZE, NOW);
        put(root, "near.bin", (int) FileManager.BIG_FILE_SIZE - 1, NOW);
        var apk = new File(root, "app.apk");
        // The apk is a copy of target/resources.ap_, so it holds real package data; it is expected
        // to report as installed under com.elmemex.measure.
        Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
        put(root, "Music/a.mp3", 300, NOW);
        put(root, "Documents/b.pdf", 200, NOW);
        put(root, "c.txt", 100, NOW);
        // The three 50-byte mp3s sit under Android/data, inside a hidden folder, or are hidden
        // files themselves. None is expected among the results, so the music total stays 300.
        for (String p : new String[]{"Android/data/x/d.mp3", ".h/e.mp3", ".f.mp3"}) put(root, p, 50, NOW);
        List<String> found = new ArrayList<>();
        // One-element arrays act as mutable holders that the anonymous callbacks can write into.
        AppBean[] app = {null};
        boolean[] done = {false};
        FileManager.INSTANCE.addCallBack(new NextFileCallback() {
            public void onNextFile(FileType type, FileBean bean) {
                // Callbacks may arrive off the test thread, so each addition is locked on the
                // list.
                synchronized (found) { found.add(type + " " + new File(bean.getAbsolutePath()).getName()); }
                if (bean instanceof AppBean) app[0] = (AppBean) bean;
            }
            public void onNextFiles(FileType type, List<? extends FileBean> beans) {}
            public void onComplete() { done[0] = true; }
        });
        FileManager.INSTANCE.start();
        waitFor(() -> done[0]);
        assertTrue(FileManager.INSTANCE.isComplete());
        // This callback is added after the scan has finished; it must still receive onComplete.
        boolean[] late = {false};
        FileManager.INSTANCE.addCallBack(new NextFileCallback() {
            public void onNextFile(FileType type, FileBean bean) {}
            public void onNextFiles(FileType type, List<? extends FileBean> beans) {}
            public void onComplete() { late[0] = true; }
        });
        waitFor(() -> late[0]);
        assertTrue(late[0]);
        Collections.sort(found);
        // c.txt is classed as doc alongside b.pdf, so DocFragment's size is 200 + 100 = 300.
        assertEquals(Arrays.asList("apk app.apk", "bigFile big.bin", "doc b.pdf", "doc c.txt", "music a.mp3"), found);
        assertTrue(app[0].isInstall() && app[0].getPackageName().equals("com.elmemex.measure"));
        assertEquals(apk.length(), FileManager.INSTANCE.getPackageSize());
        assertEquals(1, MusicActivity.Companion.getMusicData().size());
        assertEquals(300, FileManager.INSTANCE.getMusicSize());
        assertEquals(300, DocFragment.Companion.getDocSize());
    }

    @Test
    public void cacheAndAdJunkSummedPerApp() throws Exception {
        // The root is four levels above the first garbage path, made canonical and then emptied;
        // the put calls rebuild only the folders they need.
        var root = clear(new File(ApplicationGarbageKt.getApplicationGarbagePath().get(0).getPath(), "../../../..").getCanonicalFile());
        // The cache file (3000) and the xlog file (1000) both count toward a 4000 total, shown in
        // two rows. The 500-byte ad file appears under ad junk and under the app's ad-cache row,
        // and the header total is 3000 + 1000 + 500 = 4500.
        put(root, "Android/data/com.tencent.mm/cache/a", 3000, NOW);
        put(root, "tencent/MicroMsg/xlog/sub/b", 1000, NOW);
        put(root, "tencent/MicroMsg/sns_ad_landingpages/c", 500, NOW);
        var a = Robolectric.buildActivity(BatteryCleanActivity.class).setup().get();
        waitFor(() -> rows(a).contains("微信 广告缓存 500B"));
        String k4 = Formatter.formatFileSize(a, 4000), total = Formatter.formatFileSize(a, 4500);
        assertTrue(rows(a).containsAll(Arrays.asList("广告垃圾 500 B", "微信 广告缓存 500 B", "卸载残留 " + k4, "微信 缓存、日志 " + k4)));
        // The header splits the size into a number view and a unit view; together they equal the
        // formatted 4500 with spaces removed.
        assertEquals(total.replace(" ", ""), ((TextView) a.findViewById(R.id.sizeNumber)).getText() + "" + ((TextView) a.findViewById(R.id.sizeUnit)).getText());
    }
}
