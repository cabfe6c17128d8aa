package com.valdavio.induce

import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * Strategy to define custom naming for induced model.
 */
interface ResolvingStrategy {
    /**
     * Normalizes the name of a join dimension.
     * @param originalRelFieldName the original name of the field in the source relation
     * @param lookerDim the name of the dimension in Looker (e.g. "products.category")
     * @param forExplicitUse whether lookerDim is used explicitly
     * @return the normalized name; by default the original field name
     */
    fun normalizeJoinDimensionName(originalRelFieldName: String, lookerDim: String, forExplicitUse: Boolean): String {
        // Ignores lookerDim and forExplicitUse, so names pass through unchanged.
        return originalRelFieldName
    }

    /**
     * Call-back to determine if a field has a required data type.
     *
     * @param field name of the field
     * @return the required data type of the field, or null if there is none
     */
    fun dimensionRequiredDataType(field: String): LookmlObjectTypes.DataType? = null
}
