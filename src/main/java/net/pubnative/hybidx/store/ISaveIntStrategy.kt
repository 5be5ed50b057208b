package net.pubnative.hybidx.store

/**
 * Write side of the int store; an implementation may add to the stored value instead of
 * overwriting it.
 */
interface ISaveIntStrategy {
    /**
     * method to save the int value for the key
     */
    fun save(key: String, value: Int)
}
