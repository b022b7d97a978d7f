/*
 * Drives PermissionUtils.askPermission on a Robolectric activity and watches whether its callback
 * sets ran. The rationale dialog's positive button starts the permission library's
 * PermissionActivity or a settings screen. ask shows the dialog and can press a button. click
 * presses a button and returns the next started intent. answer replays a system result into
 * PermissionActivity.
 */
package com.elmemex.base.util.permission;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import com.yanzhenjie.permission.PermissionActivity;
import kotlin.Unit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import static android.Manifest.permission.*;
import static android.app.AppOpsManager.*;
import static android.content.DialogInterface.*;
import static android.provider.Settings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
  Activity act;
  boolean ran;

  @Before
  public void setUp() {
    act = Robolectric.setupActivity(Activity.class);
  }

  /**
   * A button value of 0 presses nothing and returns null; it is used when no dialog is expected
   * because the permission is already held.
   */
  Intent ask(String p, int button) {
    PermissionUtils.INSTANCE.askPermission(act, "需要权限", new String[]{p}, () -> {
      ran = true;
      return Unit.INSTANCE;
    });
    return button == 0 ? null : click(button);
  }

  Intent click(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Idling the main looper runs work posted by the click before the started activity is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(act).getNextStartedActivity();
  }

  void answer(Intent i, int result) {
    // answer builds PermissionActivity from the intent that ask returned. A result of 0
    // (PERMISSION_GRANTED) first grants CAMERA in the shadow app so a later check agrees; -1 means
    // denied.
    var p = Robolectric.buildActivity(PermissionActivity.class, i).setup().get();
    if (result == 0) shadowOf(act.getApplication()).grantPermissions(CAMERA);
    p.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{result});
  }

  @Test
  public void grantedRunsAction() {
    Intent i = ask(CAMERA, BUTTON_POSITIVE);
    assertEquals("需要权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertFalse(ran);
    answer(i, 0);
    assertTrue(ran);
  }

  @Test
  public void deniedOffersSettings() {
    // After a denial a second dialog appears, and its positive button opens this app's details
    // settings instead of running the action.
    answer(ask(CAMERA, BUTTON_POSITIVE), -1);
    assertEquals(ACTION_APPLICATION_DETAILS_SETTINGS, click(BUTTON_POSITIVE).getAction());
    assertFalse(ran);
  }

  @Test
  public void cancelOrAlreadyHeld() {
    // The negative button starts nothing and leaves the action unrun.
    assertNull(ask(CAMERA, BUTTON_NEGATIVE));
    assertFalse(ran);
    // Once CAMERA is already granted, askPermission runs the action with no dialog to press.
    shadowOf(act.getApplication()).grantPermissions(CAMERA);
    ask(CAMERA, 0);
    assertTrue(ran);
  }

  @Test
  public void allFilesViaSettings() {
    // MANAGE_EXTERNAL_STORAGE is decided by the AppOpsManager mode rather than a runtime grant.
    // MODE_ERRORED leads to the all-files access settings screen, and MODE_ALLOWED runs the action
    // directly.
    ShadowEnvironment.addExternalDir("ext");
    var ops = shadowOf(act.getSystemService(AppOpsManager.class));
    String op = OPSTR_MANAGE_EXTERNAL_STORAGE, pkg = act.getPackageName();
    int uid = act.getApplicationInfo().uid;
    ops.setMode(op, uid, pkg, MODE_ERRORED);
    assertEquals(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask(MANAGE_EXTERNAL_STORAGE, BUTTON_POSITIVE).getAction());
    assertFalse(ran);
    ops.setMode(op, uid, pkg, MODE_ALLOWED);
    ask(MANAGE_EXTERNAL_STORAGE, 0);
    assertTrue(ran);
  }
}
