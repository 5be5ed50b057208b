/*
 * Creates EventData for a placement, stamping the stored API token, fixed version literals, a
 * fresh random UUID and the current time formatted in CET.
 */
package net.pubnative.hybidx.dataproviders

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import net.pubnative.adsbase.EventData

internal class EventDataProvider(val apiToken: String) : IEventDataProvider{
    override fun generate(placement: String): EventData {
        return EventData(
            apiToken,
            placement,
            "0.7.10",
            "v1",
            UUID.randomUUID().toString(),
            getCurrentDateISO())
    }

    private fun getCurrentDateISO(): String {
        val date = Date(System.currentTimeMillis())
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // Z renders the offset as e.g. +0100.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        sdf.timeZone = TimeZone.getTimeZone("CET")
        return sdf.format(date)
    }
}
