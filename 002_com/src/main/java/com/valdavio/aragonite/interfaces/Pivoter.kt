package com.valdavio.aragonite.interfaces

/**
 * A pivoter is the object that is responsible for rendering pivots into SQL with the appropriate
 * syntax for its dialect implementation.
 */
interface Pivoter {

    /**
     * Given an SQL statement that produces grouped rows sorted in order by the "grouped by" columns,
     * output an SQL statement that does what the %%PIVOTING clause contained in [mainSql] does.
     *
     * @param explore the explore whose measures should be pivoted
     * @param mainSql an SQL query generated from the Table of the explore onto which
     * pivoting should be applied.
     * @param groupedFields the fields the rows are grouped by
     */
    fun pivot(
            explore: Explore,
            internalParameters: QueryInternalParameters,
            queryParams: QueryParams,
            mainSql: String,
            groupedFields: List<Field>,
            pivotFields: List<Field>,
            fieldAliases: Map<String, String>,
            errorCollector: LookmlErrorCollector): String

}
