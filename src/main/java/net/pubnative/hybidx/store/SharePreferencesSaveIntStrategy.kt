/*
 * Adds value to a per-key daily counter in SharedPreferences. The total is kept under
 * "counter"+key and the day it started under "date"+key, the same entries the read and reset
 * strategies use.
 */
package net.pubnative.hybidx.store

import android.content.SharedPreferences

import java.util.Calendar
import java.util.Date

class SharePreferencesSaveIntStrategy(val prefs: SharedPreferences) : ISaveIntStrategy {
    override fun save(key: String, value: Int) {
        val dateKey = "date$key"
        val counterKey = "counter$key"
        val lastDate = prefs.getLong(dateKey, 0)
        val counter = prefs.getInt(counterKey, 0)
        val lastCalendar = Calendar.getInstance()
        lastCalendar.setTime(Date(lastDate))
        val lastDay = lastCalendar.get(Calendar.DAY_OF_MONTH)
        val lastMonth = lastCalendar.get(Calendar.MONTH)
        val lastYear = lastCalendar.get(Calendar.YEAR)
        val currentCalendar = Calendar.getInstance()
        currentCalendar.setTime(Date(System.currentTimeMillis()))
        val currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH)
        val currentMonth = currentCalendar.get(Calendar.MONTH)
        val currentYear = currentCalendar.get(Calendar.YEAR)
        // Days match only when day, month and year all match in the default time zone, and a
        // missing date reads as 0 (the epoch), so the first save starts fresh. Example: with 3
        // stored today, save 2 gives 5; tomorrow, save 2 gives 2 and refreshes the date.
        if (lastDay != currentDay || lastMonth != currentMonth || lastYear != currentYear) {
            prefs.edit().putInt(counterKey, value).apply()
            prefs.edit().putLong(dateKey, System.currentTimeMillis()).apply()
        } else {
            prefs.edit().putInt(counterKey, counter + value).apply()
        }
    }
}
