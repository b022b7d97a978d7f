/*
 * Checks the file-browsing screens reached from home, covering recent files, big files, documents,
 * albums, camera videos and music. For each one it seeds sized files, waits for the screen's scan
 * to list them, and drives the selection, sorting and delete flows. All helpers come from UiBase.
 * Some tests also read or reorder static lists and sizes that the screens share, which UiBase
 * resets before each test.
 */
package com.elmemex.cleaning.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.elmemex.cleaning.R;
import com.elmemex.cleaning.bean.AllFileBean;
import com.elmemex.cleaning.ui.activity.*;
import com.elmemex.cleaning.ui.fragment.DocFragment;
import java.io.File;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FileScreensTest extends UiBase {
    @Test
    public void recentFilesSelectAndDelete() throws Exception {
        // Only the document is selected and deleted; the camera photo stays on disk.
        File doc = f("Download/r.pdf", 800), pic = f("DCIM/Camera/p.jpg", 500);
        Activity l = tap(home(), R.id.batteryLately, LatelyActivity.class);
        until(() -> has(list(l, R.id.recyclerView), "r.pdf"));
        // The recent list also shows a photo album entry next to the file rows.
        assertTrue(has(list(l, R.id.recyclerView), l.getString(R.string.PhotosAlbums)));
        row(l, R.id.recyclerView, "r.pdf").findViewById(R.id.check).performClick();
        // Ticking one row changes the button label to report a count of 1.
        assertEquals(l.getString(R.string.cleanFielTip, "1"), text(l, R.id.clean));
        // The click is repeated until a dialog exists rather than made once, and each pass polls
        // again.
        until(() -> { l.findViewById(R.id.clean).performClick(); return ShadowDialog.getLatestDialog() != null; });
        yes();
        until(() -> !doc.exists());
        assertTrue(pic.exists());
    }

    @Test
    public void bigFilesSortSelectDelete() throws Exception {
        // Files of 20 MiB and 30 MiB are expected in the big-file list, while the 1000-byte file
        // is not; the child count below confirms this.
        File s = f("Download/s.zip", 20L << 20), l = f("Movies/l.mkv", 30L << 20);
        f("Download/small.zip", 1000);
        Activity h = home();
        // bigFile is a static list filled by the scan that runs when the home activity opens, so
        // it can be reordered before the screen opens.
        Field found = BigFileActivity.class.getDeclaredField("bigFile");
        found.setAccessible(true);
        // whatever order the folder walk gave, smallest first: opened after the scan, the list is sorted
        ((List<AllFileBean>) found.get(null)).sort(Comparator.comparingLong(AllFileBean::getFileSize));
        Activity b = tap(h, R.id.batteryBig, BigFileActivity.class);
        assertTrue(at(list(b, R.id.recyclerView), "l.mkv") < at(list(b, R.id.recyclerView), "s.zip"));
        // Sort option 0 puts the larger file first and option 1 the smaller; the asserts check
        // each order.
        RecyclerView rv = sort(b, 0, R.id.recyclerView);
        assertEquals(2, rv.getChildCount());
        assertTrue(at(rv, "l.mkv") < at(rv, "s.zip"));
        rv = sort(b, 1, R.id.recyclerView);
        assertTrue(at(rv, "s.zip") < at(rv, "l.mkv"));
        rv.getChildAt(at(rv, "s.zip")).findViewById(R.id.clnlib_check).performClick();
        Thread.sleep(3100);
        b.findViewById(R.id.clean).performClick();
        yes();
        // Deleting the 20 MiB file must also shrink the list to one row.
        until(() -> !s.exists() && list(b, R.id.recyclerView).getChildCount() == 1);
        assertTrue(l.exists());
    }

    @Test
    public void documentsSelectAllAndDelete() throws Exception {
        // The two documents make 200 + 900 = 1100 bytes, which is the expected static document
        // size.
        File x = f("Documents/x.txt", 200), y = f("Download/y.pdf", 900);
        Activity d = tap(home(), R.id.batteryDoc, DocActivity.class);
        until(() -> has(list(d, R.id.fileRecyclerView), "x.txt") && has(list(d, R.id.fileRecyclerView), "y.pdf"));
        assertEquals(1100, DocFragment.Companion.getDocSize());
        d.findViewById(R.id.fileAllChoose).performClick();
        assertEquals(d.getString(R.string.cleanFielTip, "2"), text(d, R.id.fileClean));
        d.findViewById(R.id.fileClean).performClick();
        yes();
        // Once every document is deleted, the empty-state text replaces the list.
        until(() -> text(d, R.id.fileEmpty).equals(d.getString(R.string.cleanui_no_file)));
        assertFalse(x.exists() || y.exists());
        // The shared document size falls back to 0 after the delete.
        assertEquals(0, DocFragment.Companion.getDocSize());
    }

    @Test
    public void albumToPhotosToPreview() throws Exception {
        f("DCIM/Camera/c.jpg", 500);
        Activity m = tap(home(), R.id.batteryAlbum, PhotoManagerActivity.class);
        // The single camera photo makes the album row show a count of 1.
        until(() -> has(list(m, R.id.albumRecyclerView), m.getString(R.string.cleanui_picture_count, "1")));
        row(m, R.id.albumRecyclerView, m.getString(R.string.PhotosAlbums)).performClick();
        Activity p = open(m, PhotoActivity.class);
        // One photo yields two children here, and child 1 is the one opened for preview.
        until(() -> list(p, R.id.fileRecyclerView).getChildCount() == 2);
        list(p, R.id.fileRecyclerView).getChildAt(1).performClick();
        Activity v = open(p, PreviewActivity.class);
        assertEquals(View.VISIBLE, v.findViewById(R.id.previewImg).getVisibility());
        assertFalse(v.isFinishing());
        // Built without the photo intent, the preview screen finishes itself straight away.
        assertTrue(Robolectric.buildActivity(PreviewActivity.class).setup().get().isFinishing());
    }

    @Test
    public void videoManagerShowsCameraVideosOnly() throws Exception {
        f("DCIM/Camera/v.mp4", 700);
        f("DCIM/Camera/c.jpg", 500);
        Activity v = tap(home(), R.id.batteryVideo, VideoManagerActivity.class);
        // The camera video entry reuses PhotoActivity with the video title.
        Activity p = tap(v, R.id.cameraVideo, PhotoActivity.class);
        assertEquals(p.getString(R.string.myVideo), text(p, R.id.base_title));
        until(() -> has(list(p, R.id.fileRecyclerView), size(700)));
        // The 500-byte JPEG from the same folder must not be listed, so the screen shows videos
        // only.
        assertFalse(has(list(p, R.id.fileRecyclerView), size(500)));
    }

    @Test
    public void musicListsAndDeletes() throws Exception {
        File m = f("Music/song.mp3", 4000);
        Activity a = tap(home(), R.id.batteryMusic, MusicActivity.class);
        until(() -> has(list(a, R.id.fileRecyclerView), "song.mp3"));
        row(a, R.id.fileRecyclerView, "song.mp3").findViewById(R.id.fileCheck).performClick();
        a.findViewById(R.id.fileClean).performClick();
        yes();
        // The static music list must be empty once the song file is gone.
        until(() -> !m.exists() && MusicActivity.Companion.getMusicData().isEmpty());
    }
}
