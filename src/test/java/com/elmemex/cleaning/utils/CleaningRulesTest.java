/*
 * Checks that getTimeTip labels a timestamp as today, yesterday (昨天) or a number of days ago,
 * using the fixed NOW and DAY values from ScanPTest.
 */
package com.elmemex.cleaning.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static com.elmemex.cleaning.presenter.ScanPTest.*;
import static com.elmemex.cleaning.utils.UtilsKt.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CleaningRulesTest {
    @Test
    public void timeTipCountsCalendarDays() {
        // 3 * DAY before NOW must be labelled as three days ago (3天前).
        assertEquals("今天", getTimeTip(NOW));
        assertEquals("昨天", getTimeTip(NOW - DAY));
        assertEquals("3天前", getTimeTip(NOW - 3 * DAY));
    }
}
