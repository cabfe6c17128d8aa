/*
 * Builds the read-only service configuration from classpath YAML resources, an optional external
 * YAML file, command-line options and environment variables. The entry point reads the service
 * name, the environment and the external file path from system properties. It then unions four
 * blocks: the role file, scenario, infra and common. Each of the last three is resolved by an
 * override chain: environment variables beat command-line options, which beat the external file's
 * matching sections, which beat the bundled defaults. Within the defaults, an environment-specific
 * file beats its base file. Any failure surfaces from create as one wrapped Exception.
 */
package com.valdavio.configuration

import com.valdavio.configuration.common.CommandLineOptions
import com.valdavio.configuration.common.ConfigurationSections
import com.valdavio.configuration.common.EnvironmentVariables
import com.valdavio.configuration.contracts.LookerEnvironment
import com.valdavio.configuration.contracts.ServiceConfiguration
import com.valdavio.configuration.contracts.ServiceRole
import com.valdavio.configuration.contracts.SystemPropertyKey
import com.valdavio.configuration.interfaces.EnvironmentInterface
import com.valdavio.configuration.interfaces.SystemPropertyProviderInterface
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.Reader
import java.util.Locale
import kotlin.text.Charsets.UTF_8
import mu.KotlinLogging
import org.apache.commons.configuration2.BaseHierarchicalConfiguration
import org.apache.commons.configuration2.CombinedConfiguration
import org.apache.commons.configuration2.ConfigurationConverter
import org.apache.commons.configuration2.ConfigurationUtils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration
import org.apache.commons.configuration2.MapConfiguration
import org.apache.commons.configuration2.YAMLConfiguration
import org.apache.commons.configuration2.tree.OverrideCombiner
import org.apache.commons.configuration2.tree.UnionCombiner

private val logger = KotlinLogging.logger("configuration")

object ConfigurationFactory {

    // Resource names below are resolved under the configuration directory on the classpath.
    // Environment files are built as prefix + environment + extension, so environment prod gives
    // common-prod.yaml.
    private const val COMMON_CONFIG_FILENAME = "common.yaml"
    private const val INFRA_CONFIG_FILENAME = "infra.yaml"
    private const val ROLE_CONFIG_FILENAME = "role.yaml"
    private const val SCENARIO_CONFIG_FILENAME = "scenario.yaml"
    private const val COMMON_PREFIX = "common-"
    private const val INFRA_PREFIX = "infra-"
    private const val SCENARIO_PREFIX = "scenario-"
    private const val YAML_EXTENSION = ".yaml"
    private const val CONFIGURATION_DIRNAME = "configuration"
    private const val MONOLITH_SERVICE_NAME = "looker"

    // By default this reads real environment variables and takes no command-line options. It uses
    // the TEST environment unless a system property names another. The tree from createInternal is
    // wrapped in a ServiceConfiguration.
    @JvmStatic
    fun create(
        options: Map<String, String>? = null,
        envVars: EnvironmentInterface? = SystemEnvironment(),
        executingEnvironment: String = LookerEnvironment.TEST.valueStr(),
        systemPropertyProvider: SystemPropertyProviderInterface = SystemPropertyProvider()
    ): ServiceConfiguration {
        return try {
            createInternal(options, envVars, executingEnvironment, systemPropertyProvider).let {
                ServiceConfiguration.create(it)
            }
        } catch (e: Exception) {
            // Every failure, including a missing required resource or an unknown service name, is
            // rethrown as a plain Exception. Its message carries the cause's message and flattened
            // stack, and the cause itself is kept.
            throw Exception("Error loading configuration. Msg: ${e.message}. Stack: ${e.stackTrace.joinToString()}", e)
        }
    }

    @JvmStatic
    internal fun createInternal(
        optionsProvider: Map<String, String>?,
        envVarsProvider: com.valdavio.configuration.interfaces.EnvironmentInterface?,
        executingEnvironment: String,
        systemPropertyProvider: SystemPropertyProviderInterface
    ): ImmutableHierarchicalConfiguration {

        // The service-name property falls back to the LOOKER role's string when it is unset or
        // empty. The raw string is kept for the role and infra resource paths, while the
        // upper-cased form picks the ServiceRole.
        val serviceName = getSystemPropertyOrDefault(systemPropertyProvider, SystemPropertyKey.SERVICE_NAME.value(), ServiceRole.LOOKER.valueStr())
        // valueOf throws IllegalArgumentException for a name that matches no ServiceRole.
        val serviceRole = (if (serviceName.isEmpty()) null else ServiceRole.valueOf(serviceName.uppercase(Locale.ROOT)))
            ?: throw IllegalArgumentException("Provided serviceName: $serviceName is invalid")

        // The environment property overrides the caller's executingEnvironment. Its value names
        // the environment-specific files, such as scenario-<environment>.yaml.
        val environment = getSystemPropertyOrDefault(systemPropertyProvider, SystemPropertyKey.ENVIRONMENT.value(), executingEnvironment)

        val externalConfigFile = getSystemPropertyOrDefault(systemPropertyProvider, SystemPropertyKey.CONFIG_FILE.value())

        // An empty path means no external file is used; a non-empty path that does not exist
        // throws.
        val externalConfiguration =
            if (externalConfigFile.isNotEmpty())
                buildFromExternalFile(externalConfigFile)
            else
                null

        // A UnionCombiner joins the four blocks instead of ranking them, so precedence applies
        // only inside each block. The role file is required and has no environment variant or
        // overrides.
        val allConfiguration = CombinedConfiguration(UnionCombiner()).apply {
            val roleConfiguration = buildRoleConfiguration(serviceName)
            addConfiguration(roleConfiguration)

            addConfiguration(buildScenarioConfiguration(serviceRole, environment, envVarsProvider, optionsProvider, externalConfiguration))
            addConfiguration(buildInfraConfiguration(serviceName, environment, envVarsProvider, optionsProvider, externalConfiguration))
            addConfiguration(buildCommonConfiguration(environment, envVarsProvider, optionsProvider, externalConfiguration))
        }

        // The result is a read-only view, so callers cannot change keys after creation.
        return ConfigurationUtils.unmodifiableConfiguration(allConfiguration)
    }

    @JvmStatic
    private fun buildScenarioConfiguration(
        serviceRole: ServiceRole,
        environment: String,
        envVarsProvider: com.valdavio.configuration.interfaces.EnvironmentInterface?,
        optionsProvider: Map<String, String>?,
        externalConfiguration: YAMLConfiguration?
    ): CombinedConfiguration {
        // Environment-variable and option mappings are looked up per role and used only when the
        // matching provider is present. A role missing from the sections map fails on the !!
        // assertion.
        val envVarsMap = if (envVarsProvider != null) EnvironmentVariables.serviceConfigurationMap[serviceRole] else null
        val optionsMap = if (optionsProvider != null) CommandLineOptions.serviceConfigurationMap[serviceRole] else null
        val externalOverrideConfiguration = buildExternalOverrideConfiguration(externalConfiguration, ConfigurationSections.serviceSectionsMap[serviceRole]!!)

        val serviceName = serviceRole.valueStr()
        // For example, role string svc and environment prod read svc/scenario.yaml, overridden by
        // the optional svc/scenario-prod.yaml.
        val defaultConfiguration = buildFromBaseAndOverrideConfiguration(
            "$serviceName/$SCENARIO_CONFIG_FILENAME", "$serviceName/$SCENARIO_PREFIX$environment$YAML_EXTENSION"
        )

        val resolvedConfiguration = resolveConfigurationOverrides(
            envVarsMap, envVarsProvider, optionsMap, optionsProvider, externalOverrideConfiguration, defaultConfiguration
        )

        logger.info("Loaded and resolved Scenario configuration files for service: $serviceName, environment: $environment")

        return resolvedConfiguration
    }

    @JvmStatic
    private fun buildInfraConfiguration(
        serviceName: String,
        environment: String,
        envVarsProvider: com.valdavio.configuration.interfaces.EnvironmentInterface?,
        optionsProvider: Map<String, String>?,
        externalConfiguration: YAMLConfiguration?
    ): CombinedConfiguration {
        // Infra mappings are shared by all roles; only the resource paths depend on the service
        // name.
        val envVarsMap = if (envVarsProvider != null) EnvironmentVariables.infraConfigurationMap else null
        val optionsMap = if (optionsProvider != null) CommandLineOptions.infraConfigurationMap else null
        val externalOverrideConfiguration = buildExternalOverrideConfiguration(externalConfiguration, ConfigurationSections.infraSections)

        // OverrideCombiner gives precedence to the configuration added first, so the service
        // folder's infra files shadow the shared ones key by key.
        val defaultConfiguration = CombinedConfiguration(OverrideCombiner()).apply {
            // 5th choice: service-specific infra files
            addConfiguration(
                buildFromBaseAndOverrideConfiguration(
                    "$serviceName/$INFRA_CONFIG_FILENAME", "$serviceName/$INFRA_PREFIX$environment$YAML_EXTENSION"
                )
            )
            // 6th choice: shared infra files
            addConfiguration(
                buildFromBaseAndOverrideConfiguration(INFRA_CONFIG_FILENAME, "$INFRA_PREFIX$environment$YAML_EXTENSION")
            )
        }

        val resolvedConfiguration = resolveConfigurationOverrides(
            envVarsMap, envVarsProvider, optionsMap, optionsProvider, externalOverrideConfiguration, defaultConfiguration
        )

        logger.info("Loaded and resolved Infra configuration files for service: $serviceName, environment: $environment")

        return resolvedConfiguration
    }

    @JvmStatic
    private fun buildCommonConfiguration(
        environment: String,
        envVarsProvider: com.valdavio.configuration.interfaces.EnvironmentInterface?,
        optionsProvider: Map<String, String>?,
        externalConfiguration: YAMLConfiguration?,
    ): CombinedConfiguration {
        // Common settings use shared mappings and sections and no service folder: common.yaml is
        // overridden by common-<environment>.yaml.
        val envVarsMap = if (envVarsProvider != null) EnvironmentVariables.commonConfigurationMap else null
        val optionsMap = if (optionsProvider != null) CommandLineOptions.commonConfigurationMap else null
        val externalOverrideConfiguration = buildExternalOverrideConfiguration(externalConfiguration, ConfigurationSections.commonSections)

        val defaultConfiguration = buildFromBaseAndOverrideConfiguration(COMMON_CONFIG_FILENAME, "$COMMON_PREFIX$environment$YAML_EXTENSION")

        val resolvedConfiguration = resolveConfigurationOverrides(
            envVarsMap, envVarsProvider, optionsMap, optionsProvider, externalOverrideConfiguration, defaultConfiguration
        )

        logger.info("Loaded  and resolved Common configuration files for environment: $environment")

        return resolvedConfiguration
    }

    @JvmStatic
    private fun buildExternalOverrideConfiguration(
        externalConfiguration: YAMLConfiguration?,
        overrideSections: Array<String>
    ): MapConfiguration? {
        // Returning null when there is no external file leaves the external step out of the
        // override chain.
        if (externalConfiguration == null) {
            return null
        }

        // Only the listed sections are taken from the external file, flattened to dotted keys, so
        // section db with entry url becomes db.url. configurationAt throws when a section key does
        // not select exactly one node, so each listed section must exist in the file.
        val map = overrideSections.flatMap { sectionKey ->
            val section = externalConfiguration.configurationAt(sectionKey)
            val sectionMap = ConfigurationConverter.getMap(section)
            sectionMap.keys.map { "$sectionKey.$it" to sectionMap[it] }
        }.toMap()

        return MapConfiguration(map)
    }

    @JvmStatic
    internal fun resolveConfigurationOverrides(
        envVarsMap: Map<String, String>?,
        envVarsProvider: com.valdavio.configuration.interfaces.EnvironmentInterface?,
        optionsMap: Map<String, String>?,
        optionsProvider: Map<String, String>?,
        externalOverrideConfiguration: MapConfiguration?,
        defaultConfiguration: BaseHierarchicalConfiguration): CombinedConfiguration {

        // The first configuration added wins for each key. The !! assertions hold because each
        // mapping is non-null only when its provider was non-null.
        return CombinedConfiguration(OverrideCombiner()).apply {
            // 1st choice: ENV VARS
            if (envVarsMap != null) addConfiguration(buildEnvironmentVariablesConfiguration(envVarsMap, envVarsProvider!!))
            // 2nd choice: CMDLINE OPTIONS
            if (optionsMap != null) addConfiguration(buildCmdlineOptionsConfiguration(optionsMap, optionsProvider!!))
            // 3rd choice: External file
            if (externalOverrideConfiguration != null) addConfiguration(externalOverrideConfiguration)
            // 4th choice: RESOURCE (depend on where it is used, call params / environment)
            addConfiguration(defaultConfiguration)
        }
    }

    @JvmStatic
    private fun buildEnvironmentVariablesConfiguration(
        envVarsToUse: Map<String, String>?,
        envVarsProvider: com.valdavio.configuration.interfaces.EnvironmentInterface
    ): MapConfiguration {
        // A null mapping gives an empty configuration, which overrides nothing.
        if (envVarsToUse == null) {
            return MapConfiguration(emptyMap<String, String?>())
        }

        // Each configuration key is paired with the value of its mapped variable, and variables
        // that are unset yield null values.
        return envVarsToUse.map { (configKey, envVarKey) ->
            configKey to envVarsProvider.get(envVarKey)
        }.toMap().let {
            MapConfiguration(it)
        }
    }

    @JvmStatic
    private fun buildCmdlineOptionsConfiguration(
        optionsToUse: Map<String, String>?,
        optionsProvider: Map<String, String>
    ): MapConfiguration {
        if (optionsToUse == null) {
            return MapConfiguration(emptyMap<String, String?>())
        }

        // This pairs keys the same way as for environment variables, but the values come from the
        // options map by option name. Absent options yield null.
        return optionsToUse.map { (configKey, optionKey) ->
            configKey to optionsProvider[optionKey]
        }.toMap().let {
            MapConfiguration(it)
        }
    }

    @JvmStatic
    private fun buildFromBaseAndOverrideConfiguration(base: String, override: String) =
        CombinedConfiguration(OverrideCombiner()).apply {
            val baseConfiguration = buildFromResourceFile(base)
            val overrideConfiguration = buildFromResourceFile(override, true)

            if (overrideConfiguration != null)
                addConfiguration(overrideConfiguration)
            addConfiguration(baseConfiguration)
        }

    @JvmStatic
    private fun buildRoleConfiguration(serviceName: String): YAMLConfiguration? {
        // This file is required, so a missing role file throws and the nullable return never
        // yields null here.
        return buildFromResourceFile("$serviceName/$ROLE_CONFIG_FILENAME")
    }

    @JvmStatic
    private fun buildFromExternalFile(fileName: String): YAMLConfiguration {
        // The path is taken as given, relative to the working directory when it is not absolute. A
        // missing file throws IllegalArgumentException, which create wraps.
        val configFile = File(fileName)
        if (!configFile.exists())
            throw IllegalArgumentException("Missing configuration file: $fileName")

        val fileStream = FileInputStream(configFile)

        return buildYAMLConfigurationFromReader(InputStreamReader(fileStream, UTF_8))
    }

    @JvmStatic
    private fun buildFromResourceFile(fileName: String, isOptional: Boolean = false): YAMLConfiguration? {
        // The leading slash makes the lookup absolute on the classpath, so infra.yaml resolves to
        // /configuration/infra.yaml.
        val resourceFileName = "/$CONFIGURATION_DIRNAME/$fileName"
        val resourceInputStream = this::class.java.getResourceAsStream(resourceFileName)
        // Required files throw when absent, while optional ones log and return null so callers can
        // skip them.
        if (!isOptional && resourceInputStream == null)
            throw IllegalArgumentException("Missing configuration resource file: $resourceFileName")

        if (resourceInputStream == null) {
            logger.info("Optional file: $fileName not found")
            return null
        }

        return resourceInputStream
            .let { InputStreamReader(it, UTF_8) }
            .let { buildYAMLConfigurationFromReader(it) }
            .also { logger.info("Loaded YAML Configuration file: $fileName") }
    }

    @JvmStatic
    private fun buildYAMLConfigurationFromReader(reader: Reader) =
        YAMLConfiguration().apply { read(reader) }

    @JvmStatic
    private fun getSystemPropertyOrDefault(provider: SystemPropertyProviderInterface, key: String, defaultValue: String = ""): String {
        val value = provider.getProperty(key)
        // An empty property counts as unset, so a property set to an empty string still selects
        // the default.
        return if (value.isNullOrEmpty()) defaultValue else value
    }
}
