@file:JvmName("ConfigLoader")

package de.dalrivex.esdk.config.hocon

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import java.io.File
import java.io.FileNotFoundException

/**
 * Load a config file, and apply overrides from Java system properties and an optional config root
 * and fall back to the default config[es].
 * Override values from the config file may refer to values from the system properties or the
 * optional config root. This way, e.g. the erp.edp.user can be configured from the property
 * "esdk.erp.edp.user".
 * @param configFile the config file to be loaded
 * @param additionalRoot the name of an additional top-level object to which
 * the "esdk" root object is copied.
 * This allows to set up the build (e.g. via gradle) based on the same config file
 * The overall configuration is filled with default values from application.conf
 * and reference.conf from the classpath.
 * The optional additionalRoot can remain empty.
 * @return The loaded configuration
 */
@Throws(ConfigException::class, FileNotFoundException::class)
fun loadConfigurationWithFallbacks(configFile: File, additionalRoot: String = ""): Config {
    // A missing file fails here with FileNotFoundException, before any parsing.
    val configString = configFile.readText()
    val parsedUserConfig = ConfigFactory.parseString(configString)
    val additionalRootConfig = addRootEntry(additionalRoot)
    val defaultConfig = ConfigFactory.load()
    // The order sets precedence: system properties beat the file, which beats the additional root
    // and the defaults. resolve() runs last so that substitutions in the file can see every layer.
    return ConfigFactory
        .defaultOverrides() // system properties
        .withFallback(parsedUserConfig) // the config file
        .withFallback(additionalRootConfig)
        .withFallback(defaultConfig) // application.conf and reference.conf
        .resolve()
}

private fun addRootEntry(additionalRoot: String): Config {
    return if (0 < additionalRoot.length) {
        // The name is inserted into HOCON as written, so "a.b" creates a nested object. The value
        // is a substitution of the merged esdk object, e.g. "gradle = ${esdk}".
        ConfigFactory.parseString("$additionalRoot = \${esdk}")
    } else {
        ConfigFactory.empty("no additional root")
    }
}
