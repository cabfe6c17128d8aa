package com.valdavio.aragonite.interfaces

interface QueryParams {
    /**
     * Total: true for columns and rows
     * Subtotals is list of fields to do subtotals for
     * Row total: whether and how to generate row totals
     */
    val total: Boolean
    /**
     * Nullable, so null is a distinct state from any of the three kinds.
     */
    val rowTotal: RowTotalKind?
    val fillFields: List<String>
    val pivots: List<String>
    val fields: List<String>
    val sorts: List<Sort>
    val limit: Int
    val columnLimit: Int
    val filters: Map<String, String>
    val queryTimezone: String?
    val fieldAliases: Map<String, String>
    val subtotals: List<String>
    val dynamicFields: String?
    val filterExpression: String?
    val pivotSorts: List<Sort>
    val allowLargeResults: Boolean
    val rebuildPdts: RebuildPdts
    val cache: Boolean

    /**
     * The result is nullable, so callers must handle a name that matches no dynamic field.
     */
    fun getDynamicField(fieldName: String): Field?
    fun fieldIsSelected(fieldName: String, totalsContext: TotalsContext = TotalsContext.MAIN): Boolean
    fun fieldIsFiltered(fieldName: String): Boolean

    /**
     * A map that provides complete access to the (unprocessed) fields of the query
     * e.g. because you want to log its contents or add information to it.
     */
    fun asMap(): Map<String, Any>
    /**
     * Sort object for query params
     */
    data class Sort(val field: String, val isDesc: Boolean, val pivotIndex: Int? = null)

    enum class RowTotalKind {
        LEFT, RIGHT, FORCED
    }
    /**
     * fieldIsSelected defaults to MAIN, so a check made while building totals SQL must pass the
     * matching context explicitly.
     */
    enum class TotalsContext {
        MAIN, TOTAL, ROW_TOTAL, GRAND_TOTAL
    }
    enum class RebuildPdts {
        NO, ALL, FOR_REGENERATION, BUILD_DEPENDENCY
    }
}
