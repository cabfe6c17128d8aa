/*
 * Resolves a field's named value format against modelFromYaml.valueFormatMap when it is invoked
 * with the field's error collector. A name that is not found is reported as
 * NO_SUCH_NAMED_VALUE_FORMAT, listing all known names, and null is returned.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.aragonite.model.NamedValueFormat
import kotlin.jvm.internal.Ref

internal class ToNamedValueFormat(
    private val value: Any?,
    private val builder: LookmlField.Builder,
    private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
    private val map: Map<*, *>,
    private val modelFromYaml: ModelFromYaml,
    private val name: String,
    private val orderIdx: Ref.IntRef,
    private val viewDef: ModelFromYaml.ViewDef,
    private val viewErrorCollector: LookmlErrorCollectorImpl
) : (@ParameterName("fieldErrorCollector") LookmlErrorCollector) -> NamedValueFormat? {
    override fun invoke(fieldErrorCollector: LookmlErrorCollector): NamedValueFormat? {
        // A missing or non-string value is looked up under an empty name.
        val fName = value as? String ?: ""
        return modelFromYaml.valueFormatMap[fName].also {
            if (it == null) {
                fieldErrorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.NO_SUCH_NAMED_VALUE_FORMAT, null, listOf(
                        fName,
                        modelFromYaml.valueFormatMap.keys.sorted().joinToString(", ", transform = QuoteFormatName)
                    )
                )
            }
        }
    }
}
