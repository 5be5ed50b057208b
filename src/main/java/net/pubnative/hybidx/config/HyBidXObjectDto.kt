/*
 * Turns one JSON configuration entry into a HyBidXObjectDto, checking each key's type and
 * converting it to the property's Kotlin type. fromJson reads the keys one at a time and stops at
 * the first bad one. Each failure is rethrown as an IllegalArgumentException whose message names
 * the key. The keys name, placement, provider, enabled, eCPM, rCPM and passback_waiting_time must
 * be present. The other keys fall back to defaults when absent: -1, an empty string, an empty list
 * or false.
 */
package net.pubnative.hybidx.config

import org.json.JSONObject

/**
 * eCPM and rCPM are the only var properties, so they can be reassigned after parsing; every other
 * property is fixed at construction.
 */
data class HyBidXObjectDto
    constructor(
        val name: String,
        val placement: String,
        var eCPM: Float,
        var rCPM: Float,
        val provider: String,
        val enabled: Boolean,
        val passbackWaitingTime: Int,
        val countryWhiteList: List<String>,
        val isMaximized: Boolean,
        val osBlacklist: List<Int>,
        val impressionsCap: Int,
        val playerUrl: String,
        val audience: String,
    ) {
        companion object {
            fun fromJson(input: JSONObject): HyBidXObjectDto {
                val name = try {
                    input.get("name") as String
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'name' property from firebase rta: ${ex.message ?: ex.localizedMessage}")
                }

                val placement = try {
                    input.get("placement") as String
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'placement' property from firebase rta: ${ex.message ?: ex.localizedMessage}")
                }

                val provider = try {
                    input.get("provider") as String
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'provider' property from firebase rta: ${ex.message ?: ex.localizedMessage}")
                }
                // The provider string must exactly match the stringVal of some Provider enum
                // constant, so the check is case-sensitive; this throw sits outside any try and
                // reaches the caller unwrapped.
                val providers = Provider
                    .values()
                    .map { it.stringVal }
                if (!providers.contains(provider)) {
                    throw IllegalArgumentException("Provider '$provider' is not supported")
                }
                // A textual 'enabled' value has to be "true" or "false", case-insensitive
                if (input.opt("enabled") is String && input.get("enabled").toString().lowercase() != "false" && input.get("enabled").toString().lowercase() != "true") {
                    throw IllegalArgumentException("Cant parse 'enabled' property")
                }
                // When enabled is absent, opt above returns null and skips the string check, and
                // then get throws here and is rewrapped. A string such as "TRUE" passes the check
                // above and toBoolean turns it into true.
                val enabled = try {
                    if (input.get("enabled") is Boolean) {
                        input.get("enabled") as Boolean
                    } else {
                        (input.get("enabled") as String).toBoolean()
                    }
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'enabled' property from firebase rta: ${ex.message ?: ex.localizedMessage}")
                }

                // Only Double or Int values are accepted: 1.5 becomes 1.5f and 2 becomes 2.0f. A
                // numeric string such as "1.5" fails the Int cast and is rewrapped.
                val eCPM = (try {
                    input.get("eCPM") as? Double ?: input.get("eCPM") as Int
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'eCPM' property from firebase rta: ${ex.message ?: ex.localizedMessage}")
                }).toFloat()

                val rCPM = (try {
                    input.get("rCPM") as? Double ?: input.get("rCPM") as Int
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'rCPM' property from firebase rta: ${ex.message ?: ex.localizedMessage}")
                }).toFloat()

                // A missing daily_user_cap gives -1; a present value must be an Int.
                val impressionsCap = try {
                    if (input.has("daily_user_cap")) {
                        input.get("daily_user_cap") as Int
                    } else {
                        -1
                    }
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'daily_user_cap' property: ${ex.message ?: ex.localizedMessage}")
                }

                // A missing player_url gives an empty string; a present value must be a string.
                val playerUrl = try {
                    if (input.has("player_url")) {
                        input.get("player_url") as String
                    } else {
                        ""
                    }
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'player_url' property: ${ex.message ?: ex.localizedMessage}")
                }

                val passbackWaitingTime = try {
                    // A Double value is truncated toward zero, so 2.9 gives 2; otherwise the value
                    // must be an Int.
                    input.get("passback_waiting_time").let { it as? Double }?.toInt() ?: (input.get("passback_waiting_time") as Int)
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'passback_waiting_time' property: ${ex.message ?: ex.localizedMessage}")
                }

                // The value is read through toString and split on commas with each piece trimmed,
                // so "1, 2,3" gives [1, 2, 3]. Any piece that is not an integer throws
                // NumberFormatException, which is rewrapped.
                val osBlacklist = try {
                    when {
                        !input.has("os_blacklist") -> emptyList()
                        else -> input.get("os_blacklist").let { input ->
                            if (input == null || input.toString().isEmpty()) emptyList() else input.toString().split(",").map { it.trim().toInt() }
                        }
                    }
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'os_blacklist' property: ${ex.message ?: ex.localizedMessage}")
                }

                // Unlike enabled, a string here is not checked first: anything other than "true"
                // in any case becomes false.
                val isMaximized = try {
                    when {
                        !input.has("uu_maximizer") -> false
                        input.get("uu_maximizer") is Boolean -> input.get("uu_maximizer") as Boolean
                        else -> (input.get("uu_maximizer") as String).toBoolean()
                    }
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'uu_maximizer' property: ${ex.message ?: ex.localizedMessage}")
                }

                // A present value must be a string, which is split on commas and trimmed, so "US,
                // DE" gives ["US", "DE"].
                val countryWhiteList = try {
                    when {
                        !input.has("country_whitelist") -> emptyList()
                        input.get("country_whitelist") as String? == null -> emptyList()
                        else -> (input.get("country_whitelist") as String).split(",").map { it.trim() }
                    }
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'country_whitelist' property: ${ex.message ?: ex.localizedMessage}")
                }

                // A missing audience gives an empty string; a present value must be a string.
                val audience = try {
                    when {
                        !input.has("audience") -> ""
                        else -> input.get("audience") as String
                    }
                } catch (ex: Exception) {
                    throw IllegalArgumentException("Cant parse 'audience' property: ${ex.message ?: ex.localizedMessage}")
                }

                // The arguments are positional and follow the constructor order, which differs
                // from the parsing order: eCPM and rCPM come before provider. A reordering here
                // would silently swap values of the same type.
                return HyBidXObjectDto(
                    name,
                    placement,
                    eCPM,
                    rCPM,
                    provider,
                    enabled,
                    passbackWaitingTime,
                    countryWhiteList,
                    isMaximized,
                    osBlacklist,
                    impressionsCap,
                    playerUrl,
                    audience,
                )
            }
        }
    }
