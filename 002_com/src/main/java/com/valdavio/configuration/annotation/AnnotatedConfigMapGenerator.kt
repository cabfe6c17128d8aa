package com.valdavio.configuration.annotation

import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.primaryConstructor

/**
 * Base class for defining 3rd party annotation structure. The class that extends it will be able to
 * convert the field of the "source of truth" configuration class (annotated with 3rd party
 * annotations) to that of the corresponding canonical key. It is assumed that key-value source
 * is 1-to-1 mapping e.g. a key in the source of truth configuration corresponds to a canonical key
 * in the configuration file.
 */
abstract class AnnotatedConfigMapGenerator {
    /**
     * Generates the map of configurations annotated with the 3rd party annotation to the its
     * corresponding canonical key defined in the canonical configuration file. The generated map
     * will be used to resolve implicit configuration values defined in the arbitrary 3rd party
     * source provided as the implementers of this class.
     */
    fun <T : Any> generateConfigMap(
        kclazz: KClass<T>,
        configKeyPrefix: String = "",
    ): Map<String, String> {
        val canonicalKeyToAnnotatedKey = mutableMapOf<String, String>()
        // The visited set is shared by the whole recursion, so a canonical key that repeats
        // anywhere, including inside nested config classes, is rejected rather than silently
        // overwritten.
        populateConfigMapForClass(
            kclazz,
            configKeyPrefix,
            canonicalKeyToAnnotatedKey,
            LinkedHashSet(),
        )
        return canonicalKeyToAnnotatedKey.toMap()
    }

    /**
     * Return null when the property carries no annotation of interest. That leaf then gets no
     * entry in the generated map.
     */
    protected abstract fun getAnnotatedKey(annotations: List<Annotation>?): String?

    // recursively populate the map entry by visiting the member elements
    private fun <T : Any> populateConfigMapForClass(
        kclazz: KClass<T>,
        configKeyPrefix: String,
        canonicalKeyToAnnotatedKey: MutableMap<String, String>,
        visitedCanonicalKeys: MutableSet<String>,
    ) {
        require(kclazz.isData) { "config class (${kclazz.qualifiedName}) must be a data class" }
        // Annotations are read from the properties, not the constructor parameters, because the
        // annotations here target PROPERTY.
        val propNameToAnnotations =
            kclazz.declaredMemberProperties.associate { it.name to it.annotations }
        // iterate over the parameters of the primary constructor, rejecting duplicate canonical keys
        kclazz.primaryConstructor!!.parameters.forEach {
            val name = it.name!!
            val annotations = propNameToAnnotations[name]
            val canonicalKey =
                Util.propertyNameToCanonicalKey(name, kclazz, configKeyPrefix)
            require(!visitedCanonicalKeys.contains(canonicalKey)) {
                "configuration ${it.name} contains a key that already exists ($canonicalKey)"
            }
            visitedCanonicalKeys.add(canonicalKey)
            populateConfigMapForParameter(
                it,
                canonicalKey,
                annotations,
                canonicalKeyToAnnotatedKey,
                visitedCanonicalKeys,
            )
        }
    }

    private fun populateConfigMapForParameter(
        param: KParameter,
        canonicalKey: String,
        annotations: List<Annotation>?,
        canonicalKeyToAnnotatedKey: MutableMap<String, String>,
        visitedCanonicalKeys: MutableSet<String>,
    ) {
        val kclazz = param.type.classifier as KClass<*>
        // A nested data class is walked recursively with its own canonical key as the prefix. Any
        // annotation on the nested property itself is ignored.
        if (kclazz.isData) {
            populateConfigMapForClass(
                kclazz,
                canonicalKey,
                canonicalKeyToAnnotatedKey,
                visitedCanonicalKeys,
            )
        } else {
            val annotatedKey = getAnnotatedKey(annotations)
            // Only annotated leaves are mapped, so the result may hold fewer entries than the
            // class has fields.
            annotatedKey?.let {
                canonicalKeyToAnnotatedKey[canonicalKey] = it
            }
        }
    }
}
