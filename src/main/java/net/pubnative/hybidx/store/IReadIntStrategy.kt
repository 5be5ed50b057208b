package net.pubnative.hybidx.store

/**
 * Read side of the int store; an implementation picks the backing storage.
 */
interface IReadIntStrategy {
    /**
     * returns the int value for the key
     */
    fun read(key: String): Int
}
