@file:JvmName("ConfigValidator")

package de.dalrivex.esdk.config.hocon

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory

/*
 * Checks that the configuration is as expected.
 * A check is made if the configuration contains all values that are specified in the
 * default configuration loaded from the classpath.
 * The read values are checked for datatype and some Strings against a regex.
 */

const val APP_NAME_REGEX = "^[a-z][a-zA-Z\\d]+$"
const val APP_ID_REGEX = "^[a-z][a-z\\d]{4}$"
/**
 * checkStringRegex uses matches(), which must cover the whole value, so only a five-character id
 * or the exact literal "_APP_ID_" passes.
 */
const val APP_ID_WITH_PLACEHOLDER_REGEX = "^([a-z][a-z\\d]{4})|(_APP_ID_)$"
/**
 * Exactly two characters, e.g. "ab".
 */
const val VENDOR_ID_REGEX = "^[a-z][a-z\\d]$"
/**
 * With whole-value matching, only one of the four literal names passes.
 */
const val INSTALL_TYPE_REGEX = "^SSH|SSH_MINA|SSH_JSCH|LOCAL$"
private const val HIGHEST_PORT_NUMBER = 65535

/**
 * Checks the configuration for invalid or missing values.
 * @param root the name of the top level object, below which the configuration is expected.
 *  All expected values must be present, but other values are allowed.
 * @throws ConfigException if a value is missing, the wrong data type, or out of
 * specified range.
 */
@Throws(ConfigException::class)
fun checkConfig(config: Config, root: String = "esdk", allowAppIdPlaceholder: Boolean = false) {
    // The reference check runs first, so every missing or mistyped reference setting is reported
    // at once before the single-value checks below.
    validateAgainstReferenceConfig(config, root)
    validateEsdkTypesAndRegex(config, root, allowAppIdPlaceholder)
}

/**
 * Validates the config below root against the default configuration
 * (application.conf and reference.conf with system property overrides).
 */
private fun validateAgainstReferenceConfig(config: Config, root: String) {
    val defaultConfig = ConfigFactory.load()
    // Only paths below root are compared, and keys that are not in the reference are allowed.
    config.checkValid(defaultConfig, root)
}

/**
 * Perform additional type and regex checks
 */
private fun validateEsdkTypesAndRegex(config: Config, root: String, allowAppIdPlaceholder: Boolean) {
    //app section
    checkStringRegex(config, root + ".app.name", APP_NAME_REGEX);
    // The getters below are called only for their checks: each throws ConfigException.Missing or
    // WrongType if the path is absent or has the wrong type, and the value is discarded.
    config.getStringList("$root.app.supported-erp-versions")
    // namespace subsection
    checkStringRegex(config, "$root.app.namespace.vendor-id", VENDOR_ID_REGEX);
    if (allowAppIdPlaceholder) {
        checkStringRegex(config, "$root.app.namespace.app-id", APP_ID_WITH_PLACEHOLDER_REGEX);
    } else {
        checkStringRegex(config, "$root.app.namespace.app-id", APP_ID_REGEX);
    }
    config.getBoolean("$root.app.namespace.use-for-tables")
    // export subsection
    config.getStringList("$root.app.export.infosystems")
    config.getStringList("$root.app.export.tables")
    config.getStringList("$root.app.export.data")
    config.getStringList("$root.app.export.meta-data")
    config.getStringList("$root.app.export.keys")
    config.getStringList("$root.app.export.enums")
    config.getStringList("$root.app.export.named-types")
    config.getStringList("$root.app.export.command-files")
    config.getObject("$root.app.export.screens")
    config.getObject("$root.app.export.advanced-screens")
    // installation subsection
    config.getString("$root.app.installation.languages")
    config.getStringList("$root.app.installation.preconditions")
    config.getStringList("$root.app.installation.workdirs")
    checkStringRegex(config, "$root.app.installation.install-type", INSTALL_TYPE_REGEX);
    config.getBoolean("$root.app.installation.classpath.shared")
    config.getString("$root.app.installation.classpath.parent")

    //erp section
    config.getString("$root.erp.home-dir")
    config.getString("$root.erp.client-dir")
    config.getString("$root.erp.client-id")
    // ERP host is not checked for syntax correctness
    config.getString("$root.erp.host")
    // edp subsection
    val edpPort = config.getInt("$root.erp.edp.port")
    // Both ends are inclusive, 0 to 65535, so 65536 or -1 throws BadValue.
    if (!(0 <= edpPort && edpPort < HIGHEST_PORT_NUMBER + 1)) {
        throw ConfigException.BadValue(
            root + ".erp.edp.port",
            "Must be between 0 an $HIGHEST_PORT_NUMBER, but is $edpPort"
        )
    }
    config.getString("$root.erp.edp.user")
    config.getString("$root.erp.edp.password")
    // ssh section
    val sshPort = config.getInt("$root.erp.ssh.port")
    if (!(0 <= sshPort && sshPort < HIGHEST_PORT_NUMBER + 1)) {
        throw ConfigException.BadValue(
            root + ".erp.ssh.port",
            "Must be between 0 an $HIGHEST_PORT_NUMBER, but is $sshPort"
        )
    }
    config.getString("$root.erp.ssh.user")
    config.getString("$root.erp.ssh.password")
    config.getString("$root.erp.ssh.key-file")
    config.getDuration("$root.erp.ssh.connection-timeout")

    //nexus section
    val nexusPath = "$root.nexus"
    // This is also true for an explicit null, and getString then throws ConfigException.Null. An
    // absent version passes, and any value other than "flatDir" is rejected.
    if (config.hasPathOrNull("$nexusPath.version")) {
        val nexusVersion = config.getString("$nexusPath.version")
        if (nexusVersion != "flatDir") {
            throw ConfigException.BadValue(
                "$nexusPath.version",
                "Nexus is not supported anymore. Please use flat directory repositories (https://documentation.vendor.example/en/esdk/#flatdir-repository)."
            )
        }
    }
}

/**
 * Checks if a string property from the config matches the given regex.
 * @throws ConfigException.BadValue if any check fails
 */
private fun checkStringRegex(config: Config, path: String, regex: String) {
    if (!Regex(regex).matches(config.getString(path))) {
        throw ConfigException.BadValue(
            path,
            "Must match regex '$regex', but is '${config.getString(path)}'"
        )
    }
}
