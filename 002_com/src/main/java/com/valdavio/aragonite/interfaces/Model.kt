package com.valdavio.aragonite.interfaces

import com.valdavio.aragonite.model.LookmlField
import com.valdavio.aragonite.model.NamedValueFormat
import com.valdavio.dialects.HTDialect

/**
 * Encapsulation of the valid data that can be referenced by Errors/Reports. (plus some functions
 * to help with tier computations)
 */
interface Model {
    /**
     * The explore name is quoted in the message, so "orders" gives: No such explore "orders".
     */
    class NoSuchExploreException(exploreName: String) : Exception("No such explore \"$exploreName\"")

    fun explore(
            exploreName: String,
            devMode: Boolean = false): Explore

    /**
     * This method should only be used for disambiguation of table names from view
     * names in order to resolve table placeholders (${TABLE_NAME}.$foo).
     */
    fun provideTable(
            viewName: String,
            explore: Explore,
            liquidHandler: LiquidHandler,
            queryParams: QueryParams,
            internalParameters: QueryInternalParameters,
            alreadyMade: Map<String, Table> = mapOf()): Table?


    fun modelDefinitionErrors(): LookmlErrorCollector.UpstreamLookmlErrors


    fun hasView(viewName: String): Boolean

    fun datagroup(datagroupName: String): DataGroup?
    fun accessGrant(accessGrantName: String): AccessGrant?
    fun isAccessible(
            accessGrantNames: Collection<String>,
            userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>): Boolean

    /**
     * Nullable, so anything building label text must cope with no localizer being present.
     */
    val localizer: Localizer?

    /**
     * Marks this model as having been processed through the project linker if true, or as a lone model if false.
     */
    val projectLocalized: Boolean

    val name: String

    /**
     *  The localized label of this model. (localizer may be null)
     */
    val label: LocalizableString


    val settings: Settings

    /**
     * This and dbTimezone may both be null; callers must not assume either timezone is set.
     */
    val queryTimezone: String?
    val htDialect: HTDialect
    val dbTimezone: String?
    val isDevMode: Boolean

    val connectionName: String
    val fiscalMonthOffset: Int
    /**
     * The first day of the week. 0 = Sunday, 1 = Monday, etc.
     */
    val weekStartOffset: Int

    /**
     * Nullable, so null is a third state distinct from false; don't collapse it into a plain
     * Boolean check.
     */
    val caseSensitive: Boolean?

    /** The named value formats the model's fields may use, project ones and built-ins. */
    val valueFormatMap: Map<String, NamedValueFormat>

    fun validate(internalParams: QueryInternalParameters): List<LookmlErrorCollector.LookmlError>

    /**
     * Both the tiers input and the resulting case are nullable, so implementations must handle
     * absent tiers and callers a missing case.
     */
    interface TierComputer{
        /**
         * Given a tiers style, the SQL to tier and the original tiers array, compute the tier case.
         * Must be deterministic.
         */
        fun computeTier(
                errorCollector: LookmlErrorCollector,
                styleName: String,
                sql: String,
                fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
                tiers: List<Any>?): LookmlField.SqlCase?
    }

    interface UserAttributeValidator{
        /**
         * Validates if there are any illegal uses of a user attribute parameter in
         * Looker Liquid. Return true if there is an error.
         */
        fun validateUserAttributeUsage(userAttributeName: String,
                                       destinationUrl: String?,
                                       errorCollector: LookmlErrorCollector,
                                       fileAndLineNum: LookmlErrorCollector.FileAndLineNumber): Boolean
    }

}
