/*
 * Tests checkConfig on configs built by loadConfigurationWithFallbacks from a small valid file,
 * changing one esdk value at a time with Config.withValue. Pattern and range failures must surface
 * as ConfigException.BadValue, while values whose type disagrees with the reference surface as a
 * single ValidationFailed naming every bad path.
 */
package de.dalrivex.esdk.config.hocon

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueFactory
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ConfigValidatorTest {
    @TempDir
    lateinit var dir: File

    /** A file with only the app's own values and a few erp values, loaded over the shipped defaults. */
    private fun goodConfig(): Config = loadConfigurationWithFallbacks(File(dir, "esdk.conf").apply {
        writeText(
            """
            esdk.app.name = demoApp
            esdk.app.namespace { vendor-id = ab, app-id = k3x9a }
            esdk.erp { host = erp.local, client-id = demo }
            """.trimIndent()
        )
    })

    /**
     * Prefixes the path with esdk. and returns a new Config, so the config from goodConfig stays
     * unchanged for the next case.
     */
    private fun Config.with(path: String, value: Any) = withValue("esdk.$path", ConfigValueFactory.fromAnyRef(value))

    @Test
    fun goodConfigPasses() {
        assertDoesNotThrow { checkConfig(goodConfig()) }
    }

    @Test
    fun regexesRefuseBadValues() {
        val good = goodConfig()
        listOf(
            "app.name" to "DemoApp",
            "app.namespace.vendor-id" to "abc",
            "app.namespace.app-id" to "_APP_ID_",
            "app.installation.install-type" to "SSH_FTP",
        ).forEach { (path, bad) ->
            assertThrows<ConfigException.BadValue>(path) { checkConfig(good.with(path, bad)) }
        }
        // The placeholder flag lets the literal _APP_ID_ through but does not loosen the pattern
        // for other values, as the next case checks.
        assertDoesNotThrow { checkConfig(good.with("app.namespace.app-id", "_APP_ID_"), allowAppIdPlaceholder = true) }
        assertThrows<ConfigException.BadValue> {
            checkConfig(good.with("app.namespace.app-id", "k3x9"), allowAppIdPlaceholder = true)
        }
    }

    @Test
    fun portsMustLieBetween0And65535() {
        val good = goodConfig()
        listOf("erp.edp.port", "erp.ssh.port").forEach { path ->
            listOf(0, 65535).forEach { port -> assertDoesNotThrow { checkConfig(good.with(path, port)) } }
            listOf(-1, 65536).forEach { port ->
                assertThrows<ConfigException.BadValue>("$path = $port") { checkConfig(good.with(path, port)) }
            }
        }
    }

    @Test
    fun nexusVersionMustBeFlatDirWhenPresent() {
        val good = goodConfig()
        assertDoesNotThrow { checkConfig(good.with("nexus.version", "flatDir")) }
        assertThrows<ConfigException.BadValue> { checkConfig(good.with("nexus.version", "3.0")) }
    }

    @Test
    fun referenceCheckReportsEveryWrongTypeAtOnce() {
        // Parsed without the defaults, so only these two wrongly typed values exist, and
        // checkConfig must collect both errors rather than stop at the first.
        val raw = ConfigFactory.parseString("esdk { app.export = none, erp.ssh.port = [22] }").resolve()
        val error = assertThrows<ConfigException.ValidationFailed> { checkConfig(raw) }
        assertTrue("esdk.app.export" in error.message!!, error.message)
        assertTrue("esdk.erp.ssh.port" in error.message!!, error.message)
    }

    @Test
    fun referenceCheckUsesApplicationConf() {
        // An owners value given as a plain string must be reported as a type error, so the
        // reference checkConfig compares against defines app.owners.
        val error = assertThrows<ConfigException.ValidationFailed> { checkConfig(goodConfig().with("app.owners", "me")) }
        assertTrue("esdk.app.owners" in error.message!!, error.message)
    }
}
