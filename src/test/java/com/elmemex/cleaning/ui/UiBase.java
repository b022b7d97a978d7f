/*
 * Shared base for the Robolectric UI tests: it rebuilds a fake external storage tree before and
 * after each test and resets the static scan state that screens and fragments share. It also
 * offers helpers to create files of exact sizes and to poll conditions while the main looper runs.
 * The remaining helpers follow started intents into new activities, lay out RecyclerViews, find
 * rows by text, and press sort menu items or dialog buttons.
 */
package com.elmemex.cleaning.ui;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.elmemex.cleaning.R;
import com.elmemex.cleaning.file.*;
import com.elmemex.cleaning.notification.NotificationCleanService;
import com.elmemex.cleaning.recriver.LightSwitchReceiver;
import com.elmemex.cleaning.ui.activity.*;
import com.elmemex.cleaning.ui.fragment.*;
import com.elmemex.cleaning.utils.Constant;
import com.elmemex.ui.activity.RulerHomeTabActivity;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Shared storage and screen helpers; process-wide scan state is reset before each test. */
public abstract class UiBase {
    /**
     * Static so that the static helpers can resolve relative paths; setUp assigns it again before
     * each test.
     */
    static File root;

    @Before
    public void setUp() throws Exception {
        // The root is two folder levels above the camera constant, so relative paths such as
        // DCIM/Camera resolve inside the tree the scans read.
        root = new File(Constant.CAMERA).getParentFile().getParentFile();
        clear(root);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.addExternalDir("ext");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MANAGE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // These static fields outlive a single test, so each one is cleared or zeroed before the
        // screens read it.
        reset(FileManager.class, "started", "complete", "musicSize", "docSize", "packageSize", "callbacks");
        reset(BatteryCleanFragment.class, "isScanner", "scannerFinished", "isClean", "totalGarbageSize");
        reset(BigFileActivity.class, "bigFile");
        reset(MusicActivity.class, "musicData");
        reset(SoftwareManagerFragment.class, "apkList");
        reset(DocFragment.class, "docSize");
        reset(LightSwitchReceiver.class, "isOpen");
        reset(NotificationCleanService.class, "connected");
        // FileProvider keeps a static cache, which is cleared too.
        reset(FileProvider.class, "sCache");
    }

    @After
    public void tearDown() {
        clear(root);
    }

    /**
     * Collections and maps are emptied in place, so any reference that code already holds sees
     * them empty. Boxed Long values become 0 and Boolean values become false, and anything else,
     * including a field that is already null, is set to null.
     */
    static void reset(Class<?> c, String... names) throws Exception {
        for (String n : names) {
            Field f = c.getDeclaredField(n);
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Collection) ((Collection<?>) v).clear();
            else if (v instanceof Map) ((Map<?, ?>) v).clear();
            else f.set(null, v instanceof Long ? (Object) 0L : v instanceof Boolean ? false : null);
        }
    }

    /**
     * Deletes everything inside the folder depth first but keeps the folder itself. A missing
     * folder or a plain file gives null from listFiles and is skipped.
     */
    static void clear(File d) {
        File[] l = d.listFiles();
        if (l != null) for (File x : l) { clear(x); x.delete(); }
    }

    /**
     * A path without a leading slash is placed under root. setLength makes a file of exactly len
     * bytes without writing any data; for example, f("Music/a.mp3", 2048) gives a 2048-byte file.
     */
    static File f(String path, long len) throws IOException {
        File x = new File(path.startsWith("/") ? path : root + "/" + path);
        x.getParentFile().mkdirs();
        try (RandomAccessFile r = new RandomAccessFile(x, "rw")) { r.setLength(len); }
        return x;
    }

    /**
     * Returns the i-th entry of the app's garbage path list, so tests place junk exactly where the
     * scan looks.
     */
    static String garbage(int i) {
        return ApplicationGarbageKt.getApplicationGarbagePath().get(i).getPath();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 400 times with a 50 ms sleep, so about 20 seconds, running the main looper on
     * each pass. The last assert fails the test if the condition never held.
     */
    static void until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 400 && !c.getAsBoolean(); i++) { idle(); Thread.sleep(50); }
        assertTrue(c.getAsBoolean());
    }

    static void scan() throws Exception {
        FileManager.INSTANCE.start();
        until(FileManager.INSTANCE::isComplete);
    }

    /**
     * The home screen starts the shared file scan, and tests rely on it being complete before they
     * return from here.
     */
    static Activity home() throws Exception {
        Activity a = Robolectric.buildActivity(RulerHomeTabActivity.class).setup().get();
        until(FileManager.INSTANCE::isComplete);
        return a;
    }

    /**
     * Takes the next started intent, which removes it from the shadow's queue, checks that it
     * targets class c, and builds that activity with it.
     */
    static <T extends Activity> T open(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return a;
    }

    static <T extends Activity> T tap(Activity a, int id, Class<T> c) {
        a.findViewById(id).performClick();
        return open(a, c);
    }

    /**
     * Opens the completion screen and reads its size_key extra; -1 means the extra was missing.
     */
    static long sizeKey(Activity a) {
        return open(a, CompleteActivity.class).getIntent().getLongExtra("size_key", -1);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Formats with the same framework formatter for the application context, so expected text
     * matches what the screens show.
     */
    static String size(long n) {
        return Formatter.formatFileSize(RuntimeEnvironment.getApplication(), n);
    }

    /**
     * Measuring and laying out at 1080 × 9000 pixels makes the RecyclerView attach child views for
     * the rows that fit, so the tests can find them.
     */
    static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 9000);
        return rv;
    }

    /**
     * Returns the index among attached children, not the adapter position, and -1 when no child
     * contains the text.
     */
    static int at(RecyclerView rv, String t) {
        for (int i = 0; i < rv.getChildCount(); i++) if (has(rv.getChildAt(i), t)) return i;
        return -1;
    }

    static View row(Activity a, int id, String t) {
        RecyclerView rv = list(a, id);
        // When no row matches, getChildAt(-1) returns null, and the caller fails on that null.
        return rv.getChildAt(at(rv, t));
    }

    /**
     * A depth-first search for any TextView whose text contains t as a substring.
     */
    static boolean has(View v, String t) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(t)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (has(((ViewGroup) v).getChildAt(i), t)) return true;
        return false;
    }

    /**
     * Opens the sort popup from R.id.order, clicks item pos in its ListView, and returns the list
     * laid out again.
     */
    static RecyclerView sort(Activity a, int pos, int id) {
        a.findViewById(R.id.order).performClick();
        ListView l = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        l.performItemClick(null, pos, 0);
        idle();
        return list(a, id);
    }

    static void yes() {
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
    }
}
