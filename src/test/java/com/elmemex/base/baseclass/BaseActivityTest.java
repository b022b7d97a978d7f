package com.elmemex.base.baseclass;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.elmemex.base.AgreementContentActivity;
import com.elmemex.base.widget.loaddialog.LoadingDialog;
import com.elmemex.measure.R;
import com.elmemex.ui.AboutUsActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
  static String text(View v) {
    return ((TextView) v).getText().toString();
  }

  static Activity agreement(AboutUsActivity about, int link, int title, int body) {
    about.findViewById(link).performClick();
    Activity a = Robolectric.buildActivity(AgreementContentActivity.class,
        shadowOf(about).getNextStartedActivity()).setup().get();
    assertEquals(a.getString(title), text(a.findViewById(R.id.base_title)));
    assertEquals(a.getString(body), text(a.findViewById(R.id.base_agreement_text)));
    return a;
  }

  @Test
  public void screenTitleAndBack() {
    AboutUsActivity about = Robolectric.setupActivity(AboutUsActivity.class);
    assertEquals(View.VISIBLE, about.getBaseActionBar().getVisibility());
    assertEquals(about.getString(R.string.tools_about_title), text(about.findViewById(R.id.base_title)));
    agreement(about, R.id.fuwuText, R.string.base_agreement_fuwu_title, R.string.base_agreement_fuwu);
    Activity a = agreement(about, R.id.yinsiText, R.string.base_agreement_yingsi_title, R.string.base_agreement_yingsi);
    a.findViewById(R.id.base_back).performClick();
    assertTrue(a.isFinishing());
  }

  @Test
  public void loadingDialog() {
    var c = Robolectric.buildActivity(AboutUsActivity.class).setup();
    c.get().showLoading();
    var d = (LoadingDialog) ShadowDialog.getLatestDialog();
    View cancel = d.findViewById(R.id.base_loading_cancel);
    d.isVisibility();
    cancel.performClick();
    assertFalse(d.isShowing());
    boolean[] clicked = {false};
    d.setClickListener(() -> clicked[0] = true);
    d.show();
    d.isVisibility();
    cancel.performClick();
    assertTrue(clicked[0] && d.isShowing());
    d.laterDismiss();
    var looper = shadowOf(Looper.getMainLooper());
    looper.idleFor(Duration.ofMillis(2900));
    assertTrue(d.isShowing());
    looper.idleFor(Duration.ofMillis(200));
    assertFalse(d.isShowing());
    c.get().showLoading();
    c.destroy();
    assertFalse(d.isShowing());
  }
}
