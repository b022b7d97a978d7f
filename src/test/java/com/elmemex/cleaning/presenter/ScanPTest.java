/*
 * Holds file and UI helpers shared with FileScanTest, plus tests for the recent-files screen and
 * the month-grouped screen of a messaging app's files. Each test rebuilds a folder tree under the
 * parent of Constant.DOWNLOAD with chosen sizes and modification times. It then launches the
 * activity and polls the rendered RecyclerView rows through waitFor and rows until the expected
 * content appears.
 */
package com.elmemex.cleaning.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.elmemex.cleaning.R;
import com.elmemex.cleaning.ui.activity.LatelyActivity;
import com.elmemex.cleaning.ui.activity.QQAndWeFileActivity;
import com.elmemex.cleaning.utils.Constant;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanPTest {
    /**
     * NOW is fixed once when the class loads, so every timestamp in a run is measured from the
     * same instant; DAY is one day in milliseconds.
     */
    public static final long DAY = 86400000L, NOW = System.currentTimeMillis();

    /**
     * Deletion is depth-first because a folder must be empty before it can be deleted. A plain
     * file lists as null and is simply deleted, and the same File is returned so callers can chain
     * calls on the path.
     */
    public static File clear(File f) {
        File[] c = f.listFiles();
        if (c != null) for (File x : c) clear(x);
        f.delete();
        return f;
    }

    /**
     * The file is filled with len zero bytes, and its modification time is then set so age-based
     * grouping sees exactly the chosen time.
     */
    public static void put(File root, String path, int len, long time) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[len]);
        f.setLastModified(time);
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), idling the main looper each round so
     * posted UI updates land. It returns quietly on timeout, so callers assert afterwards.
     */
    public static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    public static List<String> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // An exact 9999-pixel measure and layout make the RecyclerView bind and attach its
        // children; without layout getChildCount stays 0.
        int n = View.MeasureSpec.makeMeasureSpec(9999, View.MeasureSpec.EXACTLY);
        rv.measure(n, n);
        rv.layout(0, 0, 9999, 9999);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(text(rv.getChildAt(i)).trim());
        return rows;
    }

    /**
     * Joins all TextView texts depth-first, each followed by a space. A row with no TextView
     * yields "", which the expected lists rely on.
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    @Test
    public void latelyShowsRecentFilesByKindAndDay() throws Exception {
        File root = clear(new File(Constant.DOWNLOAD).getParentFile());
        put(root, "Pictures/Screenshots/s.png", 10, NOW);
        put(root, "Download/WeiXin/d.txt", 10, NOW - 1000);
        put(root, "Download/x.apk", 10, NOW - DAY);
        put(root, "DCIM/Camera/v.mp4", 10, NOW - 2 * DAY);
        // The ten-day-old jpg and the hidden .h.jpg are expected to be left out; each day group
        // shows a header row followed by an item row.
        put(root, "Download/old.jpg", 10, NOW - 10 * DAY);
        put(root, "Download/.h.jpg", 10, NOW);
        Activity a = Robolectric.buildActivity(LatelyActivity.class).setup().get();
        // Waits until at least the eight expected rows are attached.
        waitFor(() -> rows(a).size() >= 8);
        assertEquals(Arrays.asList("截图 今天", "", "微信接收的文件 今天", "d.txt", "下载的安装包 昨天", "x.apk 未安装",
                "相册视频 2天前", ""), rows(a));
    }

    @Test
    public void weChatFilesGroupedByMonth() throws Exception {
        File root = clear(new File(Constant.DOWNLOAD).getParentFile());
        List<String> want = new ArrayList<>(), heads = new ArrayList<>();
        // With month offsets 0, 0, 2 and 13, files 0 and 1 share the current month. Even indexes
        // go in one download folder and odd ones in the other. Sizes are 100, 200, 300 and 400, so
        // the expected headers are the current month with 300 B (100 + 200), then 300 B, then 400
        // B.
        int[] months = {0, 0, 2, 13};
        for (int i = 0; i < 4; i++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -months[i]);
            put(root, (i % 2 == 0 ? "Download/WeiXin/sub/" : "tencent/MicroMsg/Download/") + i + ".pdf", 100 * i + 100, c.getTimeInMillis());
            if (i > 0) want.add(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月 " + (i == 1 ? 3 : i + 1) + "00 B");
        }
        // A hidden file here must add nothing to any month total.
        put(root, "Download/WeiXin/.h.pdf", 10, NOW);
        Activity a = Robolectric.buildActivity(QQAndWeFileActivity.class, new Intent().putExtra("key", "we")).setup().get();
        // heads is rebuilt on each poll from the rows that contain a year marker; the wait ends
        // only when they match want exactly and in order.
        waitFor(() -> {
            heads.clear();
            for (String r : rows(a)) if (r.contains("年")) heads.add(r);
            return heads.equals(want);
        });
        assertEquals(want, heads);
    }
}
