/*
 * Maps canonical keys of CmdLineOption-annotated properties to each annotation's key.
 */
package com.valdavio.configuration.annotation

object CmdLineOptionConfigMapGenerator : AnnotatedConfigMapGenerator() {
    override fun getAnnotatedKey(annotations: List<Annotation>?) = Util.getAnnotation<CmdLineOption>(annotations)?.key
}
