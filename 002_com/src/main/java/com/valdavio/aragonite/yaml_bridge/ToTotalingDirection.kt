/*
 * Parses a field's total direction text into LookmlField.TotalingDirection when it is invoked with
 * the field's error collector. A name that valueOf rejects is reported as an error at the field's
 * location, and null is returned.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlField
import kotlin.jvm.internal.Ref

internal class ToTotalingDirection(
    private val value: Any?,
    private val builder: LookmlField.Builder,
    private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
    private val map: Map<*, *>,
    private val modelFromYaml: ModelFromYaml,
    private val name: String,
    private val orderIdx: Ref.IntRef,
    private val viewDef: ModelFromYaml.ViewDef,
    private val viewErrorCollector: LookmlErrorCollectorImpl
) :
    (@ParameterName("fieldErrorCollector") LookmlErrorCollector) -> LookmlField.TotalingDirection? {
    override fun invoke(fieldErrorCollector: LookmlErrorCollector): LookmlField.TotalingDirection? {
        // A missing or non-string value returns null with no error, and the text is upper-cased
        // first, so "column" is looked up as COLUMN.
        return (value as? String)?.uppercase()?.let {
            try {
                LookmlField.TotalingDirection.valueOf(it)
            } catch (e: IllegalArgumentException) {
                // The error goes to the collector passed to invoke but uses the location given to
                // the constructor.
                fieldErrorCollector.error(
                    "total_direction: [row, column], total direction can only be 'row' or 'column'",
                    fileAndLineNumber
                )
                null
            }
        }
    }
}
