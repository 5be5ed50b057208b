/*
 * Immutable click and show counts, exposed through HyBidX.dailyStatistics.
 */
package net.pubnative.hybidx

data class Statistics(val clickedCount: Int, val shownCount: Int)
