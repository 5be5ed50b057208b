/*
 * Zeroes a per-key daily counter in SharedPreferences once a new calendar day begins. It uses the
 * same "counter"+key and "date"+key entries as the save and read strategies, and only rewrites
 * them when the stored day differs from today.
 */
package net.pubnative.hybidx.store

import android.content.SharedPreferences

import java.util.Calendar
import java.util.Date

class SharedPreferencesResetValuesStrategy(val prefs: SharedPreferences) : IResetValuesStrategy {
    override fun resetDailyValues(key: String) {
        val lastSavedDay = getPreviousDate(key)
        val today = getTodayDate()
        // DateContainer is a data class, so this compares day, month and year by value, and a
        // missing date reads as the epoch. Example: a date saved yesterday with counter 7 gives
        // counter 0 and a date of now; a second call the same day changes nothing.
        if (lastSavedDay != today) {
            resetDayAndCounter(key)
        }
    }

    /**
     * reset any daily value that should be
     * saved even if the app is closed
     */
    private fun resetDayAndCounter(key: String) {
        val dateKey = getDateKey(key)
        val counterKey = getCounterKey(key)
        prefs.edit().putInt(counterKey, 0).apply()
        prefs.edit().putLong(dateKey, System.currentTimeMillis()).apply()
    }

    private fun getPreviousDate(key: String): DateContainer {
        val dateKey = getDateKey(key)
        val previousTimeInMs = prefs.getLong(dateKey, 0)
        val previousCalendar = Calendar.getInstance()
        previousCalendar.setTime(Date(previousTimeInMs))
        return getDateFromCalendar(previousCalendar)
    }

    private fun getTodayDate(): DateContainer {
        val currentCalendar = Calendar.getInstance()
        currentCalendar.setTime(Date(System.currentTimeMillis()))
        return getDateFromCalendar(currentCalendar)
    }

    private fun getDateFromCalendar(cal: Calendar): DateContainer = DateContainer(
            cal[Calendar.DAY_OF_MONTH], cal[Calendar.MONTH], cal[Calendar.YEAR])

    private fun getDateKey(key: String): String = "date$key"

    private fun getCounterKey(key: String): String = "counter$key"

    data class DateContainer(val day: Int, val month: Int, val year: Int) {}
}
