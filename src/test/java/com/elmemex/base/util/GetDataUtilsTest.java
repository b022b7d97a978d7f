/*
 * Checks how GetDataUtils.isVip reads two stored values: a free-trial start time and a cached user
 * JSON. state writes both through SPUtil, and each assertion then calls isVip with false or true.
 * The flag true ignores the trial, so only a stored paid user passes it.
 */
package com.elmemex.base.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static com.elmemex.base.util.GetDataUtils.isVip;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GetDataUtilsTest {
  /**
   * A null msg stores an empty userbean string, meaning no user record at all; exp is placed into
   * vip_expire_time exactly as given.
   */
  static void state(long trial, String msg, int vip, int level, String exp) {
    SPUtil.getInstance().putLong("free_start_time_key", trial);
    SPUtil.getInstance().putString("userbean", msg == null ? "" : "{\"msg\":\"" + msg
          + "\",\"data\":{\"vip\":" + vip + ",\"vip_level\":" + level + ",\"vip_expire_time\":\"" + exp + "\"}}");
  }

  @Test
  public void freeUserAndTrial() {
    long now = System.currentTimeMillis();
    state(0, null, 0, 0, "");
    assertFalse(isVip(false) || isVip(true));
    // A trial started one second ago passes isVip(false) only; the user record here has vip 0, so
    // the trial is the only source.
    state(now - 1000, "OK", 0, 0, "");
    assertTrue(isVip(false));
    assertFalse(isVip(true));
    // Neither a start 61 seconds ago nor one an hour ahead counts, so the trial is a short window
    // that must already have begun.
    state(now - 61_000, null, 0, 0, "");
    assertFalse(isVip(false));
    state(now + 3_600_000, null, 0, 0, "");
    assertFalse(isVip(false));
  }

  @Test
  public void storedPaidUser() {
    String later = "2099-01-01 00:00:00";
    state(0, "OK", 1, 1, later);
    assertTrue(isVip(true));
    state(0, "OK", 1, 1, "2000-01-01 00:00:00");
    assertFalse(isVip(false));
    // Level 13 with vip 1 passes even with an empty expiry, while vip 0 or a msg other than OK
    // fails at any level.
    state(0, "OK", 1, 13, "");
    assertTrue(isVip(true));
    state(0, "OK", 0, 13, later);
    assertFalse(isVip(false));
    state(0, "用户不存在", 1, 13, later);
    assertFalse(isVip(false));
  }
}
