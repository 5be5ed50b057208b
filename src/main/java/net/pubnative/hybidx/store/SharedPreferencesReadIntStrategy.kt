/*
 * Returns the counter stored under "counter"+key, or 0 when none exists.
 */
package net.pubnative.hybidx.store

import android.content.SharedPreferences

class SharedPreferencesReadIntStrategy(val prefs: SharedPreferences) : IReadIntStrategy {
    override fun read(key: String): Int =
        prefs.getInt("counter$key", 0)
}
