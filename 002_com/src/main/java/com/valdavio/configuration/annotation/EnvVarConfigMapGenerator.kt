/*
 * Maps canonical keys of EnvVar-annotated properties to each annotation's key.
 */
package com.valdavio.configuration.annotation

object EnvVarConfigMapGenerator : AnnotatedConfigMapGenerator() {
    override fun getAnnotatedKey(annotations: List<Annotation>?) = Util.getAnnotation<EnvVar>(annotations)?.key
}
