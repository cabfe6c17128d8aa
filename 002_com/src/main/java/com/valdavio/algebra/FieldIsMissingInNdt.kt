package com.valdavio.algebra

import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * Function object that decides whether a query field is missing from the
 * fields of a native derived table.
 */
internal class FieldIsMissingInNdt(
    private val ndtFields: Map<String?, List<LookmlObjectTypes.Field>>
) : (LookmlObjectTypes.Field) -> Boolean {
    /**
     * Exact name matches in the query's time group win first; otherwise the finest time range
     * decides, and with no time group or no ranged field, a key lookup by name decides.
     */
    override operator fun invoke(
        queryField: LookmlObjectTypes.Field,
    ): Boolean {

        val timeGroup = queryField.timeGroup
        val timeGroupFieldsInNdt = ndtFields[timeGroup]
        val finestTimeGroupFieldInNdt =
            timeGroupFieldsInNdt?.filter {
                // Fields without a time range are dropped, so the non-null assertion below holds
                // and the max is null when none remain.
                it.dateType?.timeUnitRange != null
            }?.maxByOrNull {
                it.dateType?.timeUnitRange?.ordinal!!
            }

        if (timeGroupFieldsInNdt?.any { it.name == queryField.name } == true) {
            return false
        }

        return if (queryField.timeGroup != null && finestTimeGroupFieldInNdt != null) {
            /**
             * In order of precedence:
             *
             * 1. If one or the other is a null time range, the field is missing.
             * 2. If the query time range ordinal is not greater than the finest NDT time range,
             *    the field is not missing.
             * 3. Otherwise the field is missing.
             */
            val dateType = finestTimeGroupFieldInNdt.dateType!!
            val ndtTimeUnitRange = dateType.timeUnitRange
            val dateType1 = queryField.dateType!!
            val rollupFromDateType = dateType1.rollupFromDateType
            val queryTimeUnitRange = rollupFromDateType?.timeUnitRange

            if (ndtTimeUnitRange == null || queryTimeUnitRange == null) {
                true
            } else {
                // Missing only when the query's rollup ordinal is above the NDT's finest, e.g. NDT
                // ordinal 2 with query 1 or 2 gives false, and query 3 gives true.
                ndtTimeUnitRange.ordinal < queryTimeUnitRange.ordinal
            }
        } else {

            !ndtFields.containsKey(queryField.name)
        }
    }
}
