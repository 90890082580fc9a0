/*
 * Generates 200 app ids and checks that every one matches APP_ID_REGEX, failing with the offending
 * id as the message.
 */
package de.dalrivex.esdk.config

import de.dalrivex.esdk.config.hocon.APP_ID_REGEX
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppIdGeneratorTest {
    @Test
    fun generatedIdsMatchAppIdRegex() {
        repeat(200) {
            val appId = generateAppId()
            assertTrue(Regex(APP_ID_REGEX).matches(appId), appId)
        }
    }
}
