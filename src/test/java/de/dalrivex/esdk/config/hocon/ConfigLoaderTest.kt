/*
 * Tests how loadConfigurationWithFallbacks layers a given HOCON file over the shipped defaults,
 * with system properties on top. Each test writes its file into a fresh temporary directory and
 * reads merged values back, including a copy of the esdk tree under an extra root.
 */
package de.dalrivex.esdk.config.hocon

import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.FileNotFoundException

class ConfigLoaderTest {
    @TempDir
    lateinit var dir: File

    private fun configFile(text: String) = File(dir, "esdk.conf").apply { writeText(text) }

    @Test
    fun loadsFileAboveTheDefaults() {
        // Keys missing from the file, such as install-type and ssh.user below, must still come
        // from the defaults.
        val config = loadConfigurationWithFallbacks(configFile("esdk.app.name = demoApp\nesdk.erp.ssh.port = 2222"))
        assertEquals("demoApp", config.getString("esdk.app.name"))
        assertEquals(2222, config.getInt("esdk.erp.ssh.port"))
        // from reference.conf and the tests' application.conf
        assertEquals("SSH", config.getString("esdk.app.installation.install-type"))
        assertEquals("deploy", config.getString("esdk.erp.ssh.user"))
    }

    @Test
    fun systemPropertyBeatsTheFileAndItsSubstitutions() {
        // ssh.user refers to edp.user, so the property must win before substitutions resolve for
        // both asserts to hold.
        val file = configFile("esdk.erp.edp.user = fileUser\nesdk.erp.ssh.user = \${esdk.erp.edp.user}")
        System.setProperty("esdk.erp.edp.user", "propertyUser")
        // ConfigFactory caches system properties, so the cache must be dropped or the new property
        // would not be seen.
        ConfigFactory.invalidateCaches()
        try {
            val config = loadConfigurationWithFallbacks(file)
            assertEquals("propertyUser", config.getString("esdk.erp.edp.user"))
            assertEquals("propertyUser", config.getString("esdk.erp.ssh.user"))
        } finally {
            System.clearProperty("esdk.erp.edp.user")
            // Dropping the cache again keeps the cleared property out of later tests.
            ConfigFactory.invalidateCaches()
        }
    }

    @Test
    fun copiesEsdkUnderTheAdditionalRoot() {
        val config = loadConfigurationWithFallbacks(configFile("esdk.app.name = demoApp"), "build.settings")
        assertEquals("demoApp", config.getString("build.settings.app.name"))
        assertEquals(22, config.getInt("build.settings.erp.ssh.port"))
    }

    @Test
    fun missingFileThrows() {
        assertThrows<FileNotFoundException> { loadConfigurationWithFallbacks(File(dir, "absent.conf")) }
    }
}
