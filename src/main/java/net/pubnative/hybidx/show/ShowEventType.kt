/*
 * Kinds of show event a ShowEvent carries: AD_OPEN or RESULT.
 */
package net.pubnative.hybidx.show

enum class ShowEventType {
    AD_OPEN,
    RESULT
}
