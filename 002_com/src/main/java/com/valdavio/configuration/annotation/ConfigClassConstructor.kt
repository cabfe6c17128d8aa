package com.valdavio.configuration.annotation

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaType

/**
 * Constructor for the config class, reading values from the canonical
 * ImmutableHierarchicalConfiguration.
 */
class ConfigClassConstructor(private val canonicalConfig: ImmutableHierarchicalConfiguration) {

    /**
     * Construct the config class given the canonical config file.
     * Throws [IllegalArgumentException] if non-nullable fields are not specified.
     * A nested config class whose section has no values defined is null if its field is
     * nullable, else it throws [IllegalArgumentException].
     */
    fun <T : Any> construct(kclazz: KClass<T>, configKeyPrefix: String = ""): T = constructDataClass(kclazz, configKeyPrefix)

    /**
     * Construct the nullable config class given the canonical config file.
     * Returns null if configKeyPrefix does not point to a non-empty set of configuration.
     * Throws [IllegalArgumentException] if non-nullable fields are not specified.
     */
    fun <T : Any> constructNullable(kclazz: KClass<T>, configKeyPrefix: String = ""): T? {
        // Checked before the emptiness test, so a non-data class fails even when the section is
        // empty.
        assertIsDataClass(kclazz)
        val isConfigEmpty =
            canonicalConfig.immutableChildConfigurationsAt(configKeyPrefix).isEmpty()
        if (isConfigEmpty) {
            return null
        }
        return constructDataClass(kclazz, configKeyPrefix)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> constructDataClass(kclazz: KClass<T>, configKeyPrefix: String): T {
        assertIsDataClass(kclazz)
        val constructor = kclazz.primaryConstructor!!

        // Every parameter is passed explicitly, so constructor default values never apply. A
        // missing value becomes null if nullable, else an error.
        val args = constructor.parameters.map { param ->
            val name = param.name!!
            val key = Util.propertyNameToCanonicalKey(name, kclazz, configKeyPrefix)
            buildParamValue(param, key)
        }.toTypedArray()

        // Arguments are positional and follow the primary constructor's parameter order.
        return constructor.call(*args)
    }

    private fun buildParamValue(param: KParameter, configKey: String): Any? {
        val isNullable = param.type.isMarkedNullable
        val kclazz = param.type.classifier as KClass<*>
        // Data-class fields are read as sections whose emptiness is judged by child nodes. Other
        // fields are single keys judged by containsKey.
        if (kclazz.isData) {
            val isConfigEmpty =
                canonicalConfig.immutableChildConfigurationsAt(configKey).isEmpty()
            if (isConfigEmpty) {
                if (isNullable) {
                    return null
                } else {
                    throw IllegalArgumentException(
                        "non-nullable config section ($configKey) must have some values defined",
                    )
                }
            }
            return constructDataClass(kclazz, configKey)
        } else {
            val isConfigEmpty = !canonicalConfig.containsKey(configKey)
            if (isConfigEmpty) {
                if (isNullable) {
                    return null
                } else {
                    throw IllegalArgumentException(
                        "non-nullable config value ($configKey) must be specified",
                    )
                }
            }
            // A nullable Int maps to java.lang.Integer and a non-null Int to primitive int, hence
            // both forms per type. Long, Double, enums and lists reach the else branch and throw.
            val javaType = param.type.javaType
            return when (javaType) {
                String::class.java -> canonicalConfig.getString(configKey)
                Int::class.javaPrimitiveType, Int::class.javaObjectType ->
                    canonicalConfig.getInt(
                        configKey,
                    )

                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType ->
                    canonicalConfig.getBoolean(
                        configKey,
                    )

                Float::class.javaPrimitiveType, Float::class.javaObjectType ->
                    canonicalConfig.getFloat(
                        configKey,
                    )

                else -> throw IllegalArgumentException("unsupported type: ${param.type}")
            }
        }
    }

    private fun <T : Any> assertIsDataClass(kclazz: KClass<T>) {
        require(kclazz.isData) { "config class must be a data class" }
    }
}
