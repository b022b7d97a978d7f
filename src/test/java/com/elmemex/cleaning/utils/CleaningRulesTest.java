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
    public void sizeTextPicksUnit() {
        assertEquals("1023B", getSizeString(1023));
        assertEquals("1.50KB", getSizeString(1536));
        assertEquals("1.00MB", getSizeString(1 << 20));
        assertEquals("2.50GB", getSizeString(5L << 29));
    }

    @Test
    public void timeTipCountsCalendarDays() {
        assertEquals("今天", getTimeTip(NOW));
        assertEquals("昨天", getTimeTip(NOW - DAY));
        assertEquals("3天前", getTimeTip(NOW - 3 * DAY));
    }
}
