/*
 * Defines the shared model for LookML-style explores: views with typed fields, joins,
 * materializations, filter conditions, data sources and information-schema metadata, plus enums
 * for field, aggregate, reference, join and time-frame kinds. Explore, DataSource and
 * InformationSchemaSimple are built from JSON through the two object mappers held in this
 * singleton, and the schema mapper ignores unknown keys. An Explore indexes the fields of all its
 * views by full name, and FieldInPlace ties one of those fields to its view and position to decide
 * the name it is selected as. Time frames are ranked by fieldOrdinal, and Calcite time units or
 * LookML strings are mapped onto them.
 */
package com.valdavio.lookml_common

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.common.collect.ImmutableMap
import com.valdavio.jdbc.ConnectionSpec
import org.apache.calcite.avatica.util.TimeUnitRange

object LookmlObjectTypes {

    enum class Type {
        AGGREGATE,
        DATE,
        DISTANCE,
        DURATION,
        LIST,
        LOCATION,
        LOCATION_BIN_LEVEL,
        NUMBER,
        STRING,
        UNQUOTED,
        TIER,
        TIME,
        YESNO,
        ZIPCODE,
    }

    /**
     * knownRollupable is true only for COUNT, MAX, MIN, AVERAGE and SUM, and it defaults to false
     * for every other constant.
     */
    enum class AggregateType(val knownRollupable: Boolean = false) {
        COUNT(true),
        COUNT_DISTINCT,
        MAX(true),
        MIN(true),
        PERCENTILE,
        PERCENTILE_DISTINCT,
        PERCENT_OF_PREVIOUS,
        PERCENT_OF_TOTAL,
        MEDIAN,
        MEDIAN_DISTINCT,
        AVERAGE(true),
        AVERAGE_DISTINCT,
        SUM(true),
        SUM_DISTINCT,
        RUNNING_TOTAL,
        EXPRESSION,
        TURTLE,
        LIST,
        ROLLUPABLE_COUNT_DISTINCT,
        ;
    }

    enum class ReferenceType {
        DATE,
        DATETIME,
        NUMBER,
        STRING,
        BOOLEAN,
        LATITUDE,
        LONGITUDE,
        FILTER,


        // Fallback when the type isn't known
        UNKNOWN,
    }

    /**
     * Returns a nullable ReferenceType, where null means no reference type applies. For example,
     * AGGREGATE with SUM gives NUMBER, AGGREGATE with TURTLE or with no aggregate type gives null,
     * and LOCATION gives null. DATE and the types that reach the else branch (DURATION, LIST,
     * TIME, UNQUOTED, YESNO) give UNKNOWN.
     */
    fun defaultRefernceTypeForType(type: Type, aggType: AggregateType?) = when (type) {
        Type.AGGREGATE ->
            when (aggType) {
                // No reference type for these or for a missing aggregate type
                AggregateType.TURTLE, AggregateType.LIST, AggregateType.RUNNING_TOTAL, null -> null
                // Assume numeric otherwise
                else -> ReferenceType.NUMBER
            }
        Type.NUMBER -> ReferenceType.NUMBER
        Type.STRING -> ReferenceType.STRING
        Type.LOCATION -> null
        Type.ZIPCODE -> ReferenceType.STRING
        Type.TIER -> ReferenceType.STRING
        Type.DISTANCE -> ReferenceType.NUMBER
        Type.LOCATION_BIN_LEVEL -> ReferenceType.STRING
        Type.DATE -> ReferenceType.UNKNOWN
        else -> ReferenceType.UNKNOWN
    }

    /**
     * A field of a [View]. Each [Explore] contains a number of [View]s, and each [View] has a list of [Field]s.
     */
    data class Field(
        val name: String,
        val type: Type,
        val sql: String,
        val alias: String? = null,
        // Condition for filters on this field
        val sqlCondition: String? = null,
        // Null if not an aggregate measure
        val aggregateType: AggregateType? = null,
        val dateType: DateType? = null,
        // The original SQL of the field
        val originalSql: String? = null,
        val sqlAggregateFilterCondition: String? = null,
        // Timezone of the database, if any
        val dbTimezone: String? = null,
        // Timezone of the query, if any
        val queryTimezone: String? = null,
        // Storage representation of a date/time
        val dataType: DataType? = null,
        val weekOffset: Int = 0,
        val fiscalMonthOffset: Int = 0,
        // SQL used in the select list instead of `sql`
        val overrideSqlForSelect: String? = null,
        val timeGroup: String? = null,
        val viewNamespace: String? = null,
        val dimensionalizedMeasure: DimensionalizedMeasure? = null,
        // An expression that can be used in a count(distinct) instead of `sql`
        val sqlDistinctKey: String? = null,
        // Number of decimal places
        val precision: Int = 6,

        val componentSqls: Map<String, String>? = emptyMap(),
    ) {
        // Name without the leading view prefix
        val localName: String = name.substringAfter('.')

        /**
         * True for COUNT_DISTINCT and for the SUM, AVERAGE, MEDIAN and PERCENTILE distinct
         * variants. ROLLUPABLE_COUNT_DISTINCT and a null aggregateType give false. The value is
         * computed once, when the Field is constructed.
         */
        val isDistinctMeasure = (
            aggregateType == AggregateType.AVERAGE_DISTINCT ||
                aggregateType == AggregateType.SUM_DISTINCT ||
                aggregateType == AggregateType.AVERAGE_DISTINCT ||
                aggregateType == AggregateType.MEDIAN_DISTINCT ||
                aggregateType == AggregateType.PERCENTILE_DISTINCT ||
                aggregateType == AggregateType.COUNT_DISTINCT
            )
    }

    data class DimensionalizedMeasure(
        val dimension: String,
        val measure: String,
        val sort: SortField? = null,
        val limit: Int? = null,
        val pivot: String? = null,
        val filters: Map<String, ConditionDef>,
    )

    // Storage format of date/time values
    enum class DataType {
        EPOCH,
        DATE,
        YYYYMMDD,
        DATETIME,
        TIMESTAMP,
        UNICODE;

        /**
         * Uses the constant name in lower case, so YYYYMMDD becomes "yyyymmdd".
         */
        fun lookml() = toString().lowercase()
    }

    enum class Direction {
        ASC,
        DESC,
    }



    enum class JoinRelationship {
        MANY_TO_MANY,
        ONE_TO_MANY,
        ONE_TO_ONE,
        MANY_TO_ONE,
    }



    val jsonObjectMapper: ObjectMapper = com.valdavio.algebra.Request.objectMapper()
    /**
     * Same base mapper as above, but with FAIL_ON_UNKNOWN_PROPERTIES turned off, so JSON keys
     * without a matching property are skipped instead of failing the read.
     */
    val jsonPermissiveKeysObjectMapper: ObjectMapper = com.valdavio.algebra.Request.objectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    interface InformationSchema {
        val schemas: List<InformationSchemaSchema>
        val defaultSchemaName: String?
        val cacheKey: String?

        fun fetchSiblingSchema(database: String): SiblingInformationSchema?
    }

    interface SiblingInformationSchema {
        val name: String
        val schemas: List<InformationSchemaSchema>
    }

    interface InformationSchemaSchema {
        val name: String
        val tables: List<InformationSchemaTable>
    }

    interface InformationSchemaTable {
        val name: String
        val columns: List<InformationSchemaColumn>
    }

    interface InformationSchemaColumn {
        val name: String
        val dataType: String
        val nullable: Boolean
        val nested: Boolean
    }

    /**
     * Plain data implementation of InformationSchema that can be loaded from JSON. The schemas,
     * tables and columns nest as Schema, then Table, then Column.
     */
    data class InformationSchemaSimple(
        override val schemas: List<InformationSchemaSchemaSimple>,
        override val defaultSchemaName: String? = null,
        override val cacheKey: String? = null,
    ) : InformationSchema {

        // Sibling schemas aren't supported here
        override fun fetchSiblingSchema(database: String): SiblingInformationSchema? = null

        companion object {
            /**
             * Reads through the permissive mapper, so extra keys in the schema JSON do not cause
             * an error.
             */
            fun fromJson(s: String): InformationSchemaSimple =
                jsonPermissiveKeysObjectMapper.readValue(s, object : TypeReference<InformationSchemaSimple>() {})
        }
    }

    data class InformationSchemaSchemaSimple(
        override val name: String,
        override val tables: List<InformationSchemaTableSimple>,
    ) : InformationSchemaSchema

    data class InformationSchemaTableSimple(
        override val name: String,
        override val columns: List<InformationSchemaColumnSimple>,
    ) : InformationSchemaTable

    data class InformationSchemaColumnSimple(
        override val name: String,
        override val dataType: String,
        override val nullable: Boolean = true,
        override val nested: Boolean = false,
    ) : InformationSchemaColumn

    /**
     * fieldOrdinal rises with coarseness, from MICROSECOND at 0 to YEAR at 9. TIME shares ordinal
     * 2 with SECOND. The negative ordinals mark the two non-timeframe cases.
     */
    enum class HeirarchicalTimeFrame(val fieldOrdinal: Int) {
        MICROSECOND(0),
        MILLISECOND(1),
        SECOND(2),
        TIME(2),
        MINUTE(3),
        HOUR(4),
        DATE(5),
        WEEK(6),
        MONTH(7),
        QUARTER(8),
        YEAR(9),
        // Marker if we don't actually have any timeframe at play
        NONE(-1),
        // Marker if we can't map the timeframe from calcite
        UNKNOWN(-2),
        ;


        companion object {
            /**
             * Calcite's DAY becomes DATE because this enum has no DAY constant. Null becomes NONE.
             * Any other unit is matched by name, so HOUR maps to HOUR, while a unit with no
             * same-named constant, such as DAY_TO_HOUR, makes valueOf throw and is mapped to
             * UNKNOWN.
             */
            fun mapTimeUniteRange(timeUnitRange: TimeUnitRange?): HeirarchicalTimeFrame {
                return when (timeUnitRange) {
                    TimeUnitRange.DAY -> DATE
                    null -> NONE
                    else -> try {
                        valueOf(timeUnitRange.toString())
                    } catch (iae: IllegalArgumentException) {
                        UNKNOWN
                    }
                }
            }
        }

        /**
         * Lists the strictly finer frames. TIME and SECOND do not list each other, and the marker
         * values NONE and UNKNOWN have no finer frames.
         */
        fun smaller() = when (this) {
            MICROSECOND -> setOf<HeirarchicalTimeFrame>()
            MILLISECOND -> setOf(MICROSECOND)
            SECOND -> setOf(MILLISECOND, MICROSECOND)
            TIME -> setOf(MILLISECOND, MICROSECOND)
            MINUTE -> setOf(SECOND, MILLISECOND, MICROSECOND)
            HOUR -> setOf(MINUTE, TIME, SECOND, MILLISECOND, MICROSECOND)
            DATE -> setOf(HOUR, MINUTE, TIME, SECOND, MILLISECOND, MICROSECOND)
            WEEK -> setOf(DATE, HOUR, MINUTE, TIME, SECOND, MILLISECOND, MICROSECOND)
            MONTH -> setOf(WEEK, DATE, HOUR, MINUTE, TIME, SECOND, MILLISECOND, MICROSECOND)
            QUARTER -> setOf(MONTH, WEEK, DATE, HOUR, MINUTE, TIME, SECOND, MILLISECOND, MICROSECOND)
            YEAR -> setOf(QUARTER, MONTH, WEEK, DATE, HOUR, MINUTE, TIME, SECOND, MILLISECOND, MICROSECOND)
            NONE -> setOf()
            UNKNOWN -> setOf()
        }


        /**
         * Lists the coarser frames. NONE, UNKNOWN and YEAR return an empty set, and MICROSECOND
         * lists every real frame except itself.
         */
        fun larger() = when (this) {
            MICROSECOND -> setOf(YEAR, QUARTER, MONTH, WEEK, DATE, HOUR, MINUTE, TIME, SECOND, MILLISECOND)
            MILLISECOND -> setOf(YEAR, QUARTER, MONTH, WEEK, DATE, HOUR, MINUTE, TIME, SECOND)
            SECOND -> setOf(YEAR, QUARTER, MONTH, WEEK, DATE, HOUR, MINUTE)
            TIME -> setOf(YEAR, QUARTER, MONTH, WEEK, DATE, HOUR, MINUTE)
            MINUTE -> setOf(YEAR, QUARTER, MONTH, WEEK, DATE, HOUR)
            HOUR -> setOf(YEAR, QUARTER, MONTH, WEEK, DATE)
            DATE -> setOf(YEAR, QUARTER, MONTH, WEEK)
            WEEK -> setOf(YEAR, QUARTER, MONTH)
            MONTH -> setOf(YEAR, QUARTER)
            QUARTER -> setOf(YEAR)
            YEAR -> setOf<HeirarchicalTimeFrame>()
            NONE -> setOf()
            UNKNOWN -> setOf()
        }
    }


    data class SortField(
        val field: String,
        val direction: Direction,
        val pivotIndex: Int = 0,
    )


    /**
     * A filter condition, given either as `sql` or as `htConditionHashDefs`.
     */
    data class ConditionDef(
        val sql: String?,
        val htConditionHashDefs: List<Map<String, String>>?,
        val interval: HeirarchicalTimeFrame = HeirarchicalTimeFrame.NONE,
        val filterString: String? = null,
    ) {
        /**
         * At least one of the two forms must be given, and both may be set. Building a
         * ConditionDef with both null throws AssertionError.
         */
        init {
            if (htConditionHashDefs == null && sql == null) {
                throw AssertionError("Caller must pass either `sql` or `htConditionHashDefs` as a `ConditionDef`")
            }
        }
    }

    /**
     * Multiplying a value in this unit by toKm gives kilometres. For example, 3 MILES is 3 ×
     * 1.60934 = 4.82802 km.
     */
    enum class DistanceUnits(val toKm: Double, val abbreviation: String) {
        FEET(0.0003048, "ft"),
        KILOMETERS(1.0, "km"),
        METERS(.001, "m"),
        MILES(1.60934, "mi"),
        NAUTICAL_MILES(1.852, "nm"),
        YARDS(.0009144, "yd"),
    }

    data class View(
        val name: String,
        val tableName: String,
        val fields: List<Field>,
    )

    enum class JoinType {
        LEFT_OUTER,
        FULL_OUTER,
        CROSS,
        INNER,
        RIGHT_OUTER,

        LEFT_OUTER_EACH,
        RIGHT_OUTER_EACH,
        FULL_OUTER_EACH,
        CROSS_EACH,
        INNER_EACH,
        ;

        /**
         * Lower-cased constant name, so LEFT_OUTER_EACH becomes "left_outer_each".
         */
        fun toLookmlString(): String {
            return name.lowercase()
        }
    }

    data class Join(
        val table: String,
        val type: JoinType,
        val viewName: String,
        val sqlOn: String? = null,
        val sql: String? = null,
        val sqlWhere: String? = null,
        val on: Boolean = true,
        val dependsOnJoins: List<String> = listOf(),
    )

    data class Materialization(
        val tableName: String,
        val request: com.valdavio.algebra.Request?,
        val viewName: String,
        val explainLackOfUse: Boolean = false,
        val usagePreventingError: String? = null,
    )

    /**
     * baseViewName defaults to the first view's name, so constructing an Explore with an empty
     * views list throws NoSuchElementException.
     */
    data class Explore(
        val views: List<View>,

        val materializations: List<Materialization> = listOf(),
        val baseViewName: String = views.first().name,
    ) {
        /**
         * Null when no view carries that exact name.
         */
        val customFieldsView = views.firstOrNull { it.name == "__looker_custom_fields" }
        /**
         * Evaluated at construction. If no view matches baseViewName, the !! throws
         * NullPointerException and no Explore is created.
         */
        val baseView = views.find { it.name == baseViewName }!!

        /**
         * Uses getValue, so an unknown name throws NoSuchElementException instead of returning
         * null.
         */
        fun getField(fieldName: String): Field = fieldMap.getValue(fieldName)

        // All fields of all views, keyed by field name
        val fieldMap: Map<String, Field> by lazy {
            // Keys are full field names such as "orders.id", built once on first use. If two views
            // hold fields with the same name, toMap keeps the one from the later view.
            views.flatMap { view -> view.fields.map { Pair(it.name, it) } }.toMap()
        }

        companion object {
            fun fromJson(s: String): Explore =
                jsonObjectMapper.readValue(s, object : TypeReference<Explore>() {})
        }
    }

    data class FieldInPlace(
        val lookmlField: Field,
        val view: View,
        val ordinalInView: Int,
        private val explicitAlias: String? = null, // Overrides the lookml alias when set
        val isRollupableAgg: Boolean = false,
    ) {
        val isDimensionalizedMeasure get() = (lookmlField.dimensionalizedMeasure != null)
        /**
         * Picks the first non-null of the explicit alias, the field's LookML alias and the field's
         * full name. For example, with no aliases set, "orders.id" is selected as "orders.id".
         */
        val selectAs get() = explicitAlias ?: lookmlField.alias ?: lookmlField.name

    }

    data class DataSource(
        val url: String,
        val username: String,
        val password: String,
        val driver: String,
        val properties: ImmutableMap<String, String>,
        val catalog: String?,
        val schema: String?,
    ) {
        companion object {
            fun fromJson(s: String): DataSource =
                jsonObjectMapper.readValue(s, object : TypeReference<DataSource>() {})

            /**
             * Copies the spec's fields one for one and throws AssertionError when driverClassName
             * is null. The !! is still written because the null check alone does not let the
             * compiler treat that property as non-null.
             */
            fun fromConnectionSpec(s: ConnectionSpec): DataSource {
                return if (s.driverClassName != null) DataSource(
                    s.url,
                    s.username,
                    s.password,
                    s.driverClassName!!,
                    s.properties,
                    s.catalog,
                    s.schema,
                ) else throw java.lang.AssertionError("Should not pass a null driverClassName here.")
            }
        }
    }

    /**
     * Upper-cases the string and matches it against constant names, so "week" gives WEEK and null
     * gives NONE. Unlike mapTimeUniteRange, nothing catches valueOf here, so a string with no
     * matching constant, such as "day", throws IllegalArgumentException.
     */
    fun getIntervalTimeFrame(timeframe: String?): HeirarchicalTimeFrame {
        return timeframe?.let { HeirarchicalTimeFrame.valueOf(it.uppercase()) } ?: HeirarchicalTimeFrame.NONE
    }
}
