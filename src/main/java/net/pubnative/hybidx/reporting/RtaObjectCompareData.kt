/*
 * Holds a placement and provider pair; equality and hashing use both.
 */
package net.pubnative.hybidx.reporting

data class RtaObjectCompareData(val placement: String, val provider: String)
