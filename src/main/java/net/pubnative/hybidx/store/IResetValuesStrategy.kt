package net.pubnative.hybidx.store

/**
 * Clears per-day values for a key once its stored day is no longer today.
 */
interface IResetValuesStrategy {

    /**
     * method to reset chosen values at the beginning of each day
     */
    fun resetDailyValues(key: String)
}
