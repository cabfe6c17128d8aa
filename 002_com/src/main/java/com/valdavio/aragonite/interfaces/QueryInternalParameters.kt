package com.valdavio.aragonite.interfaces

/**
 * A collection of internal parameters that are used to fill in parts of the generated SQL.
 * When refactoring, check to see if your internal parameters are accessible from this
 * collection before adding new parameters.
 */
interface QueryInternalParameters {
    /**
     *  If true, when an NDT is referenced by an explore's source, the sql_table_name will be the name of the explore
     */
    val backwardsCompatExploreSourceNdtBehavior: Boolean
    val ndtRequiringChain: List<String>
    val useMaterializations: Boolean
    /**
     * Each entry's value may be null and errorMessage defaults to null, so lookups must not assume
     * a usable value.
     */
    val userAttributeMap: Map<String, UserAttributeInfo>

    /** If true, we might use some different query patterns that make things simpler to do in JAVA. */
    val jvmExport: Boolean
    /**
     * All three of these are nullable, so callers must handle each one being absent.
     */
    val userTimezone: String?
    val overrideQueryTimezone: String?
    val overrideNowEpochSeconds: Long?

    data class UserAttributeInfo(
            val value: String?,
            val type: UserAttributeType,
            val nonDefaultable: Boolean, // Whether it's ok to use the defaultValue as a fallback.
            val valueIsHidden: Boolean,
            val userEditable: Boolean,
            val userViewable: Boolean,
            val errorMessage: String? = null)


    /**
     * isAdvanced defaults to false; only the three ADVANCED_FILTER_* constants set it, and UNKNOWN
     * stays non-advanced.
     */
    enum class UserAttributeType constructor(val isAdvanced: Boolean = false) {
        STRING, NUMBER, DATETIME,
        ADVANCED_FILTER_STRING(isAdvanced = true),
        ADVANCED_FILTER_NUMBER(isAdvanced = true),
        ADVANCED_FILTER_DATETIME(isAdvanced = true),
        UNKNOWN
    }
}
