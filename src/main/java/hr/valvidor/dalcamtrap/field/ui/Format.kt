/*
 * Turns raw ISO timestamps into day-month-year display text and scrubs visit notes. Both functions
 * return an empty string for null or blank input, and date parsing tries looser forms in turn
 * before falling back to truncation.
 */
package hr.valvidor.dalcamtrap.field.ui

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val displayDate = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.ROOT)
private val displayDateTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.ROOT)

// Renders a raw ISO date or date-time for display, falling back to the first 16 characters.
fun formatDisplayDate(raw: String?): String {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return ""
    // Values with an offset parse here. Without one, only the first 19 characters are read as a
    // local date-time, then the first 10 as a date shown without time.
    return runCatching { OffsetDateTime.parse(value).format(displayDateTime) }
        .recoverCatching { LocalDateTime.parse(value.take(19)).format(displayDateTime) }
        .recoverCatching { LocalDate.parse(value.take(10)).format(displayDate) }
        .getOrElse { value.take(16) }
}

// Strips session ids and Camelot tokens from visit notes and collapses whitespace.
fun cleanVisitNotes(raw: String?): String {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return ""
    return text
        .replace(Regex("(?i)session[_\\s-]?id\\s*[=:#]?\\s*\\S+"), " ")
        .replace(Regex("(?i)\\bCamelot\\b\\s+\\S+"), " ")
        .replace(Regex("\\s{2,}"), " ")
        .trim()
}
