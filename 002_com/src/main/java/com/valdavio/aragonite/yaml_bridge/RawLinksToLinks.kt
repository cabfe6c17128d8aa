/*
 * Turns a raw YAML links list into field links, but only when it is invoked with a field error
 * collector. It matches RawActionsToLinks except that makeLink gets false for its flag.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlField
import kotlin.jvm.internal.Ref

internal class RawLinksToLinks(
    private val value: Any?,
    private val builder: LookmlField.Builder,
    private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
    private val map: Map<*, *>,
    private val modelFromYaml: ModelFromYaml,
    private val name: String,
    private val orderIdx: Ref.IntRef,
    private val viewDef: ModelFromYaml.ViewDef,
    private val viewErrorCollector: LookmlErrorCollectorImpl
) : (@ParameterName("fieldErrorCollector") LookmlErrorCollector) -> List<LookmlField.Link> {
    override fun invoke(fieldErrorCollector: LookmlErrorCollector): List<LookmlField.Link> {
        // A value that is not a list gives an empty list, while a null or non-map element makes
        // the cast throw, and any null result from makeLink is skipped.
        return (value as? List<*>)?.mapNotNull {
            modelFromYaml.makeLink(
                it as Map<*, *>, fieldErrorCollector, false
            )
        } ?: emptyList()
    }

}
