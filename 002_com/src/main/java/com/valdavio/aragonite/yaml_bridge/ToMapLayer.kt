/*
 * Resolves a field's map layer name against the layers in modelFromYaml.objectMap when it is
 * invoked with the field's error collector. On a miss it reports NO_SUCH_MAP_LAYER with the
 * requested name and every known layer, then returns null.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlField
import kotlin.jvm.internal.Ref

internal class ToMapLayer(
    private val value: Any?,
    private val builder: LookmlField.Builder,
    private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
    private val map: Map<*, *>,
    private val modelFromYaml: ModelFromYaml,
    private val name: String,
    private val orderIdx: Ref.IntRef,
    private val viewDef: ModelFromYaml.ViewDef,
    private val viewErrorCollector: LookmlErrorCollectorImpl
) : (@ParameterName("fieldErrorCollector") LookmlErrorCollector) -> MapLayer? {
    override fun invoke(fieldErrorCollector: LookmlErrorCollector): MapLayer? {
        // A missing or non-string value is looked up under an empty name, so it takes the same
        // path as any other name.
        val mapLayerName = value as? String ?: ""
        return modelFromYaml.objectMap.mapLayers[mapLayerName].also {
            if (it == null) {
                // Known layers us_states and countries give "countries", "us_states", sorted so
                // the message is stable.
                val knownLayers = modelFromYaml.objectMap.mapLayers.keys.sorted().joinToString(", ", transform = QuoteLayerName)
                fieldErrorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.NO_SUCH_MAP_LAYER,
                    null,
                    listOf(
                        mapLayerName,
                        knownLayers
                    )
                )
            }
        }
    }
}
