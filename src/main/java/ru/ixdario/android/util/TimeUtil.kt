/*
 * Formats epoch-millisecond timestamps in the device's current default time zone as a full
 * date-time, a time only, or a history group label.
 */
package ru.ixdario.android.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object TimeUtil {

    private val FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    private val TIME_ONLY = DateTimeFormatter.ofPattern("HH:mm")
    private val DATE_GRP = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    /** Current system timezone; never hardcoded. */
    private fun localZone(): ZoneId = ZoneId.systemDefault()

    fun formatLocal(epochMillis: Long): String =
        Instant.ofEpochMilli(epochMillis)
            .atZone(localZone())
            .format(FMT)

    /**
     * Despite its name, this uses the system zone exactly as formatLocal does.
     */
    fun formatMoscow(epochMillis: Long): String = formatLocal(epochMillis)

    fun formatTimeOnly(epochMillis: Long): String =
        Instant.ofEpochMilli(epochMillis)
            .atZone(localZone())
            .format(TIME_ONLY)

    fun historyGroup(epochMillis: Long): String {
        val zone = localZone()
        val dt: ZonedDateTime = Instant.ofEpochMilli(epochMillis).atZone(zone)
        // Today is taken in the same zone as the timestamp, so labels follow the device's calendar
        // day. A timestamp at 23:50 the previous local day yields "Вчера", and two days back gives
        // the dd.MM.yyyy date.
        val today = LocalDate.now(zone)
        return when {
            dt.toLocalDate() == today -> "Сегодня"
            dt.toLocalDate() == today.minusDays(1) -> "Вчера"
            else -> dt.toLocalDate().format(DATE_GRP)
        }
    }
}
