/*
 * Holds an explore bound to one view name, with its remaining properties delegated to the supplied
 * ExploreProperties. The companion object qualifies and splits dotted field names and picks the
 * non-measure fields of a query. It resolves those fields through finalized query parameters when
 * present, and through the explore otherwise.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.prepare.ActiveField
import com.valdavio.aragonite.prepare.FinalizedQueryParams
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import kotlin.text.Regex

internal class LookmlExplore private constructor(
    private val viewName: String,
    exploreProperties: ExploreProperties,
) : Explore,
    ExploreProperties by exploreProperties {


    class CannotGetSingleTableExplore(m: String) : Exception(m)

    private data class AugmentedExploreInfoForCalcite(
        val exploreForCalcite: LookmlObjectTypes.Explore,
        val tooBigSqls: Map<String, String>,
    )

    private data class ContingentTypeForField(
        val activeField: ActiveField,
        val preparedSql: String,
        val originalSql: String,
        val contingentType: LookmlFieldType,
    )

    companion object {

        /**
         * Matches the text "TOO_BIG_SQL_" followed by one or more digits, such as TOO_BIG_SQL_7.
         */
        val TOO_BIG_SQL_REGEX = Regex("TOO_BIG_SQL_\\d+")

        // Prefixes the view name unless the field name is already qualified.
        fun qualifiedName(fieldName: String, viewName: String?): String =
            if (!fieldName.contains('.') && viewName != null)
                "$viewName.$fieldName"
            else
                fieldName

        /**
         * "orders.id" gives (orders, id) and "id" gives (null, id), but "a.b.c" has three parts
         * and gives (null, a).
         */
        fun splitName(qualifiedFieldName: String): Pair<String?, String> {
            val split = qualifiedFieldName.split('.')
            return if (split.size == 2)
                Pair(split.first(), split.last())
            else
                Pair(null, split.first())
        }

        /**
         * Filter keys and selected fields are merged and deduplicated, so a field that is both
         * filtered and selected is looked up once, and the result is ordered by name.
         */
        @JvmStatic
        fun measureDrillPathFields(explore: Explore, queryParams: QueryParams): List<Field> =
            (queryParams.filters.keys + queryParams.fields)
                .distinct()
                .mapNotNull { fName ->
                    val field = if (queryParams is FinalizedQueryParams) {
                        queryParams.smartQueryParams.getField(fName)
                    } else {
                        explore.getField(fName)
                    }
                    // Drops names that fail to resolve, measures, and LookmlFields whose
                    // internallyCreatedFor is set.
                    field.takeIf {
                        it != null &&
                                !it.isMeasure &&
                                (it !is LookmlField || it.internallyCreatedFor == null)
                    }
                }
                .sortedBy { it.name }
    }
}
