/*
 * Checks the config delegate against the local server on port 8089 and the DTO parser. The first
 * test gives the delegate a banned list and a user audience, then checks which objects come back,
 * the log line for the banned one, the provider keys and the error for an unknown token. The
 * second checks that HyBidXObjectDto.fromJson coerces and defaults fields, and that for each bad
 * field its exception message names the field or the value.
 */
package net.pubnative.hybidx

import net.pubnative.adsbase.UserData
import net.pubnative.hybidx.config.ConfigDelegate
import net.pubnative.hybidx.config.HyBidXObjectDto
import net.pubnative.hybidx.config.Provider
import net.pubnative.hybidx.reporting.RtaObjectCompareData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {

    @Test
    fun configDropsBannedAndOtherRejectedObjects() {
        startServers().use {
            val userData = UserData().apply { audience = "vip" }
            // The banned pair is a placement tag, with its macros still unfilled, and a provider;
            // the log assertion below shows this pair matches 'video high'.
            val banned = listOf(RtaObjectCompareData("http://localhost:8089/vast/ad.xml?idfa=\${IDFA}&cb=\${CB}", "vast_ima"))
            // The trailing lambda supplies the banned list; the "vip" audience on userData is why
            // 'video vip' is kept here, while LoadShowTest's SDK logs it as not part of this
            // audience.
            val delegate = ConfigDelegate(false, System.getProperty("hybidx.configUrlTemplate"), userData) { banned }

            // blockingGet waits for the Single, so the assertions below see the finished config.
            val objects = delegate.getRtaDtoList("example-token", "level_end", "net.pubnative.hybidx").blockingGet()

            assertEquals(listOf("video empty", "video vip"), objects.map { it.name })
            assertTrue(ConfigDelegate.configLog.contains("0) object 'video high' is banned"))
            assertEquals("example-pubnative-key", delegate.getApiKeyForProvider(Provider.PUBNATIVE))
            assertEquals(false, delegate.isThereKeyForProvider(Provider.SPOTX))
            // An unknown token makes the server answer 404, and that failure comes out of
            // blockingGet as an IllegalStateException with the code in its message.
            val missing = assertThrows(IllegalStateException::class.java) {
                delegate.getRtaDtoList("no-such-token", "level_end", "net.pubnative.hybidx").blockingGet()
            }
            assertEquals("get config failed with code: 404", missing.message)
        }
    }

    @Test
    fun fromJsonReadsOptionalFieldsAndNamesTheFieldItCantParse() {
        // The asserts below trace this: "TRUE" reads as true, eCPM 2 as 2f, passback_waiting_time
        // 2.9 as 2, and the missing daily cap, maximized flag and audience default to -1, false
        // and "".
        val valid = """{"name":"n","placement":"p","provider":"vast_ima","enabled":"TRUE","eCPM":2,"rCPM":1.5,"passback_waiting_time":2.9}"""
        val dto = HyBidXObjectDto.fromJson(JSONObject(valid))
        assertEquals(listOf(true, 2f, 1.5f, 2, -1, false, ""), listOf(dto.enabled, dto.eCPM, dto.rCPM, dto.passbackWaitingTime, dto.impressionsCap, dto.isMaximized, dto.audience))

        // Each pair builds one bad object from the valid one: a null value removes that field, any
        // other value overwrites it.
        listOf(
            "name" to null,
            "provider" to "othernet",
            "enabled" to "yes",
            "eCPM" to "high",
            "daily_user_cap" to "5",
            "os_blacklist" to "a,b",
            "passback_waiting_time" to "soon",
        ).forEach { (field, value) ->
            val json = JSONObject(valid).apply { if (value == null) remove(field) else put(field, value) }
            val error = assertThrows(IllegalArgumentException::class.java) { HyBidXObjectDto.fromJson(json) }
            // Either quoting passes, since the null case can only name the missing field while the
            // others may name the rejected value.
            assertTrue(error.message, error.message!!.contains("'$field'") || error.message!!.contains("'$value'"))
        }
    }
}
