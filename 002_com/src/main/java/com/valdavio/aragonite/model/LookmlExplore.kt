package com.valdavio.aragonite.model

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.LookmlErrorCollector.FileAndLineNumber
import com.valdavio.aragonite.interfaces.LookmlErrorCollector.UpstreamLookmlErrors
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.prepare.ExploreSqlGenerationHelper
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.DateType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType
import com.valdavio.lookml_common.LookmlObjectTypes.Type

class LookmlExplore internal constructor(
    val htDialect: HTDialect,
    val dbTimezone: String?,
    val declaredQueryTimezone: String?,
    val supportsSymmetricAggregates: Boolean,
    override val exploreDefErrors: UpstreamLookmlErrors,
    val joinMap: Map<String, LookmlJoin>,
    val baseView: LookmlView,
    internal val sqlGenerationHelper: ExploreSqlGenerationHelper,
    override val viewName: String,
    val fieldsIncluded: List<String>,
    val setMap: Map<String, FieldSet>,
    private val fieldMapAll: Map<String, LookmlField>,
    val fieldMap: Map<String, LookmlField>,
    val aliasedViewMap: Map<String, Aragonite.ViewLike>,
    val name: String,
    val devMode: Boolean,
    private val model: Model,
    val joins: List<LookmlJoin>,
    val lookmlQueries: Map<String, LookmlQuery>,
    private val aggregateTableNames: List<String>?,
    val exploreFileAndLineNumber: FileAndLineNumber,
    exploreProperties: ExploreProperties,
    private val errorsFromModel: UpstreamLookmlErrors,
) : ExploreProperties by exploreProperties, Explore {

    override fun getModel(): Model = model

    override fun allFields(showExcluded: Boolean): Collection<LookmlField> {
        return if (showExcluded) fieldMapAll.values else fieldMap.values
    }

    override fun isAccessible(userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>): Boolean =
        getRequiredAccessGrants()?.let { getModel().isAccessible(it, userAttributeMap) } ?: true

    override fun fieldIsAccessible(
        fieldName: String,
        userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>,
    ): Boolean {
        val field = getField(fieldName) ?: return false
        val viewWithGrants = joinMap[field.viewName] ?: baseView
        val fieldGrants = field.requiredAccessGrants
        if (fieldGrants != null) {
            // If the field's grants are not satisfied, the field is still accessible when any of
            // those grants is not defined in the model. Otherwise, the field is not accessible.
            if (!getModel().isAccessible(fieldGrants, userAttributeMap)) {
                if (fieldGrants.any { getModel().accessGrant(it) == null }) {
                    return true
                }
                return false
            }
        }
        // The grants of the field's view must be satisfied as well.
        val requiredViewGrants = viewWithGrants.requiredAccessGrants
        if (requiredViewGrants != null) {
            if (!getModel().isAccessible(requiredViewGrants, userAttributeMap)) {
                return false
            }
        }
        return true
    }

    // Converts a LookmlFieldType to a Writer type.
    private fun toWriterType(
        type: LookmlFieldType,
        isMeasure: Boolean,
        approximate: Boolean = false
    ): Triple<Type, AggregateType?, DateType?> {
        val typeName = LookmlFieldType.normalizedName(type)
        if (typeName.startsWith("DATE")) {
            return Triple(
                Type.DATE,
                if (isMeasure)
                    AggregateType.EXPRESSION
                else
                    null,
                DateType.valueOf(typeName)
            )
        }
        if (typeName.startsWith("DURATION")) {
            return Triple(
                Type.NUMBER,
                if (isMeasure)
                    AggregateType.EXPRESSION
                else
                    null,
                null
            )
        }
        if (isMeasure) {
            val (writerType, aggType) =
                if (type.isBuiltInNumericAggregate) {
                    val aggType = if (approximate)
                        AggregateType.EXPRESSION
                    else
                        AggregateType.valueOf(typeName)
                    Type.AGGREGATE to aggType
                } else
                    when (type) {
                        LookmlFieldType.LIST -> Type.AGGREGATE to AggregateType.LIST
                        else -> Type.valueOf(typeName) to AggregateType.EXPRESSION
                    }
            return Triple(writerType, aggType, null)
        } else {
            val lkmlType = if (type.isBuiltInNumericAggregate)
                Type.STRING
            else
                Type.valueOf(typeName)
            return Triple(lkmlType, null, null)
        }
    }

    companion object {
        const val TOO_BIG_SQL_PREFIX = "_too_big_sql_"
        private val TOO_BIG_SQL_REGEX = Regex("$TOO_BIG_SQL_PREFIX(\\w{32})")
        const val TOO_BIG_FIELD_FIELD_SQL_LENGTH = 2048
    }
}
