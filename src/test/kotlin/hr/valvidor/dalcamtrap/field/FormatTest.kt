package hr.valvidor.dalcamtrap.field

import hr.valvidor.dalcamtrap.field.ui.cleanVisitNotes
import hr.valvidor.dalcamtrap.field.ui.formatDisplayDate
import org.junit.Assert.assertEquals
import org.junit.Test

/** Display rules for server dates and visit notes (plain JVM, Format.kt needs no Android). */
class FormatTest {
    @Test
    fun formatDisplayDateTriesOffsetThenLocalDateTimeThenDateThenTruncates() {
        assertEquals("", formatDisplayDate(null))
        assertEquals("", formatDisplayDate("  "))
        // Its first 19 characters are no local date-time, so only the offset parse keeps the time.
        assertEquals("01.05.2026 08:30", formatDisplayDate(" 2026-05-01T08:30+02:00 "))
        assertEquals("01.05.2026 08:30", formatDisplayDate("2026-05-01T08:30:15.123456"))
        assertEquals("01.05.2026", formatDisplayDate("2026-05-01 08:30"))
        assertEquals("nepoznat datum u", formatDisplayDate("nepoznat datum u polju"))
    }

    @Test
    fun cleanVisitNotesStripsSessionIdsAndCamelotTokensAndCollapsesSpaces() {
        assertEquals("", cleanVisitNotes(null))
        assertEquals("", cleanVisitNotes(" \n "))
        assertEquals(
            "Baterije ok kartica Camelotix 5",
            cleanVisitNotes("  Baterije SESSION ID: x1 ok   session_id=abc camelot tok kartica Camelotix 5 "),
        )
    }
}
