/*
 * Checks the day-month-year text form of dates, such as 05MAR2024, and how Data turns ranges,
 * lists and unreadable text into arrays of dates.
 */
package com.ralnoro.ci.webanalytics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

class DataDatesTest {

    @Test
    void date9ReadsInAnyCaseAndWritesUpperCase() {
        Date date = Data.getDate9("05mar2024");
        assertEquals(1709596800000L, date.getTime());
        assertEquals("05MAR2024", Data.getDate9String(date));
        // An ISO form and an impossible day such as 31 February are both refused, so a bad day is
        // not rolled over into March.
        assertThrows(IllegalArgumentException.class, () -> Data.getDate9("2024-03-05"));
        assertThrows(IllegalArgumentException.class, () -> Data.getDate9("31FEB2024"));
    }

    @Test
    void rangesAndListsResolveToEveryDateNamed() {
        Date[] range = Data.resolveDates("01JAN2024:31JAN2024", null);
        assertEquals(2, range.length);
        assertEquals("01JAN2024", Data.getDate9String(range[0]));
        assertEquals("31JAN2024", Data.getDate9String(range[1]));

        // A dash range and a single date give three dates, the range's two ends and the single
        // day; getDate9Range reports the earliest and latest as one colon range.
        Date[] list = Data.resolveDates("10FEB2024-12FEB2024,01FEB2024", null);
        assertEquals(3, list.length);
        assertEquals("01FEB2024:12FEB2024", com.ralnoro.ci.webanalytics.services.WebAnalyticsService.getDate9Range(list));

        // Text that is not a date resolves to the fallback that is passed in, here null or the
        // first January day.
        assertNull(Data.resolveDate("soon", null));
        assertEquals(range[0], Data.resolveDate("soon", range[0]));
    }
}
