package com.valdavio.configuration.annotation

import com.google.common.base.CaseFormat
import kotlin.reflect.KClass
import kotlin.reflect.full.declaredMemberProperties

object Util {

    /**
     * Generates canonical key for the given property. If there is no [CanonicalName] annotation on
     * the property, then the canonical name is derived from the name of the property. Canonical
     * key can then be used to get the values from the canonical config file.
     */
    fun <T : Any> propertyNameToCanonicalKey(
        propertyName: String,
        kclazz: KClass<T>,
        canonicalKeyPrefix: String,
    ): String {
        // Rebuilt on every call. Properties without CanonicalName map to null, so containsKey, not
        // a null value, detects a missing property.
        val propertyNameToCanonicalConfigAnnotation =
            kclazz.declaredMemberProperties.associate {
                it.name to getAnnotation<CanonicalName>(it.annotations)
            }
        require(propertyNameToCanonicalConfigAnnotation.containsKey(propertyName)) {
            "Class ${kclazz.qualifiedName} does not have property $propertyName"
        }
        val annotation = propertyNameToCanonicalConfigAnnotation[propertyName]
        return makeCanonicalKey(canonicalKeyPrefix, annotation, propertyName)
    }

    /**
     * Returns the first annotation of type T, or null when the list is null or holds none.
     */
    inline fun <reified T : Annotation> getAnnotation(
        annotations: List<Annotation>?,
    ): T? = annotations?.firstOrNull { it is T } as? T?

    private fun makeCanonicalKey(
        canonicalKeyPrefix: String,
        canonicalNameAnnotation: CanonicalName?,
        propertyName: String,
    ): String {
        // An empty prefix adds no leading dot: "" and maxConn give "max_conn"; "db" and maxConn
        // give "db.max_conn".
        val outputPrefix = if (canonicalKeyPrefix == "") "" else "$canonicalKeyPrefix."

        return if (canonicalNameAnnotation != null) {
            // A CanonicalName key is used verbatim, without snake-case conversion.
            outputPrefix + canonicalNameAnnotation.key
        } else {
            // If no name is specified, derive the configuration name from the member name
            // in snake case.
            outputPrefix + CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, propertyName)
        }
    }
}
