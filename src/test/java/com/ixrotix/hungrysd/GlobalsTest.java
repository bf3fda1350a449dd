/*
 * Checks Globals.inBusinessHour on times parsed with Globals.DATE_FORMATTER. On weekdays ordering
 * is refused from 11:00:00 through 13:59:59, while Saturday and Sunday stay open at midday.
 */
package com.ixrotix.hungrysd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hours rule: weekdays close for ordering from 11:00 to 13:59; weekends stay open.
 */
public class GlobalsTest {

    private static boolean open(String time) throws Exception {
        // The string must match DATE_FORMATTER, or parse throws and the test fails.
        return Globals.inBusinessHour(Globals.DATE_FORMATTER.parse(time));
    }

    @Test
    public void weekdayClosesFromElevenToTwo() throws Exception {
        assertTrue(open("2026-12-14 10:59:59"));  // Monday
        assertFalse(open("2026-12-14 11:00:00"));
        assertFalse(open("2026-12-18 13:59:59")); // Friday
        assertTrue(open("2026-12-18 14:00:00"));
        assertTrue(open("2026-12-16 23:30:00"));
    }

    @Test
    public void weekendIsOpenAllDay() throws Exception {
        assertTrue(open("2026-12-19 12:00:00"));  // Saturday
        assertTrue(open("2026-12-20 11:00:00"));  // Sunday
    }
}
