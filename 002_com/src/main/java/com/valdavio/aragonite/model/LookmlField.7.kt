/*
 * Models one LookML field as an immutable set of properties, and provides a fluent Builder that
 * collects those properties before the field is created. Each Builder setter stores its value and
 * returns the same Builder, so calls can be chained. Setters that take a maker lambda pass it the
 * Builder's shared error collector, so building a nested object reports its problems to the same
 * place as the field. Some setters read state that is already set: intervals and datatype read the
 * type given to the constructor, and tiers reads styleName. Other setters fill in a second
 * property, such as tiers filling in styleName and listField filling in sql.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.lookml_common.Interval
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * Holds the settled properties of a field. strictValueFormat is the only constructor property that
 * is not private.
 */
public class LookmlField internal constructor(
  private val orderByField: String?,
  private val requiredFields: List<String>?,
  private val type: LookmlFieldType,
  private val isMeasure: Boolean,
  private val isFilter: Boolean,
  private val isParameter: Boolean,
  private val hidden: Boolean,
  private val aliases: List<String>?,
  private val datatype: LookmlObjectTypes.DataType?,
  private val primaryKey: Boolean,
  private val convertTz: Boolean,
  private val sqlCases: SqlCase?,
  private val tiers: List<Number>?,
  private val precision: Long,
  private val filters: Map<String, String>?,
  private val filterExpression: String?,
  private val allowedValues: List<Field.AllowedValue>?,
  private val html: String?,
  private val sqlDistinctKey: String?,
  private val lexpExpression: String?,
  private val approximate: Boolean,
  private val links: List<Link>,
  private val requiredAccessGrants: List<String>?,
  private val tags: List<String>?,
  private val listField: String?,
  private val mapLayer: MapLayer?,
  private val percentile: Double?,
  private val skipDrillFilter: Boolean,
  val strictValueFormat: Boolean,
  private val suggestable: Boolean,
  private val bypassSuggestRestrictions: Boolean,
  private val suggestPersistFor: Int?,
  private val fullSuggestions: Boolean?
) : FieldFromView, DrillableField {

  /**
   * Direction in which a total is taken. The Builder's direction setter stores it.
   */
  public enum class TotalingDirection {
    ROW,
    COLUMN
  }

  /**
   * Collects field settings from parsed LookML. errorCollector receives validation issues, and
   * fileAndLineNumber gives the source location attached to the access-grant issues.
   */
  public class Builder(
    private val errorCollector: LookmlErrorCollectorImpl,
    private var type: LookmlFieldType,
    private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
  ) {
    /**
     * Set only by listField, to a reference to the list field's name.
     */
    private var sql: String? = null
    private var isMeasure: Boolean = false
    private var isFilter: Boolean = false
    private var isParameter: Boolean = false
    private var hidden: Boolean = false
    private var isGroup: Boolean = false
    private var allowApproximateOptimization: Boolean = false
    private var aliases: List<String>? = null
    private var intervals: List<Interval>? = null
    private var primaryKey: Boolean = false
    private var orderByField: String? = null
    private var datatype: LookmlObjectTypes.DataType? = null
    private var convertTz: Boolean = false
    private var sqlCases: SqlCase? = null
    private var alphaSort: Boolean = false
    private var suggestable: Boolean = false
    private var suggestions: List<String>? = null
    private var bypassSuggestRestrictions: Boolean = false
    private var suggestPersistFor: Int? = null
    private var fullSuggestions: Boolean? = null
    /**
     * Stays 0 when precision is only ever called with null.
     */
    private var precision: Long = 0L
    private var filters: Map<String, String>? = null
    private var filterExpression: String? = null
    /**
     * Untyped here, while the field's own tiers property holds a list of Number.
     */
    private var tiers: List<Any>? = null
    private var styleName: String? = null
    private var allowedValues: List<Field.AllowedValue>? = null
    private var html: String? = null
    private var sqlDistinctKey: String? = null
    private var lexpExpression: String? = null
    private var requiredFields: List<String>? = null
    private var approximate: Boolean = false
    /**
     * Starts as an empty list rather than null, unlike actions and the other optional lists.
     */
    private var links: List<Link> = emptyList()
    private var actions: List<Link>? = null
    private var direction: TotalingDirection? = null
    private var requiredAccessGrants: List<String>? = null
    private var skipDrillFilter: Boolean = false
    private var drillFields: List<String>? = null
    private var valueFormat: String? = null
    private var strictValueFormat: Boolean = false
    private var tags: List<String>? = null
    private var listField: String? = null
    private var percentile: Double? = null
    private var mapLayer: MapLayer? = null

    /**
     * Turns each string into an Interval by upper-casing it and matching the enum constant names.
     * A string that matches no constant is dropped from the result. For example, a list of two
     * strings where only one matches gives a one-element list. The list passed in is never
     * rejected as a whole.
     */
    public fun intervals(intervals: List<String>): Builder = apply {
      this.intervals = intervals.mapNotNull { iv ->
        try {
          // Interval.valueOf throws IllegalArgumentException for a name that is not a constant,
          // and the catch block handles that case.
          iv.toUpperCase().let(Interval::valueOf)
        } catch (e: IllegalArgumentException) {
          // An invalid interval is reported only when the field type is DURATION. For other types
          // it is dropped without any issue.
          if (type == LookmlFieldType.DURATION) {
            errorCollector.addIssueFromTemplate(
              template = LookmlErrorTemplate.INVALID_INTERVAL_VALUE,
              placeHolderValues = listOf(iv)
            )
          }
          // Returning null makes mapNotNull leave the entry out.
          null
        }
      }
    }

    public fun isMeasure(isMeasure: Boolean): Builder = apply {
      this.isMeasure = isMeasure
    }

    public fun isFilter(isFilter: Boolean): Builder = apply {
      this.isFilter = isFilter
    }

    public fun isParameter(isParameter: Boolean): Builder = apply {
      this.isParameter = isParameter
    }

    public fun allowApproximateOptimization(allowApproximateOptimization: Boolean): Builder =
      apply {
        this.allowApproximateOptimization = allowApproximateOptimization
      }

    public fun hidden(hidden: Boolean): Builder = apply {
      this.hidden = hidden
    }

    public fun isGroup(isGroup: Boolean): Builder = apply {
      this.isGroup = isGroup
    }

    public fun withAliases(aliases: List<String>): Builder = apply {
      this.aliases = aliases
    }

    public fun orderByField(orderByField: String?): Builder = apply {
      this.orderByField = orderByField
    }

    public fun styleName(styleName: String?): Builder = apply {
      this.styleName = styleName
    }

    /**
     * A null datatype on a field whose base type is DATETIME becomes TIMESTAMP. A datatype that is
     * not null is always kept as given. Fields of other base types keep null.
     */
    public fun datatype(datatype: LookmlObjectTypes.DataType?): Builder = apply {
      this.datatype = if (
        type.baseType == LookmlFieldBaseType.DATETIME && datatype == null
      ) LookmlObjectTypes.DataType.TIMESTAMP else datatype
    }

    public fun primaryKey(primaryKey: Boolean): Builder = apply {
      this.primaryKey = primaryKey
    }

    public fun convertTz(convertTz: Boolean): Builder = apply {
      this.convertTz = convertTz
    }

    public fun alphaSort(alphaSort: Boolean): Builder = apply {
      this.alphaSort = alphaSort
    }

    public fun bypassSuggestRestrictions(bypassSuggestRestrictions: Boolean): Builder = apply {
      this.bypassSuggestRestrictions = bypassSuggestRestrictions
    }

    /**
     * The maker may return null, and that replaces any earlier value.
     */
    public fun suggestPersistFor(maker: (LookmlErrorCollector) -> Int?): Builder = apply {
      this.suggestPersistFor = maker(errorCollector)
    }

    public fun fullSuggestions(fullSuggestions: Boolean?): Builder = apply {
      this.fullSuggestions = fullSuggestions
    }

    public fun suggestions(suggestions: List<String>?): Builder = apply {
      this.suggestions = suggestions
    }

    public fun suggestable(suggestable: Boolean): Builder = apply {
      this.suggestable = suggestable
    }

    public fun sqlDistinctKey(sqlDistinctKey: String?): Builder = apply {
      this.sqlDistinctKey = sqlDistinctKey
    }

    public fun sqlCases(
      maker: (LookmlErrorCollector) -> SqlCase
    ): Builder = apply {
      // The maker runs right away, so issues it reports are recorded at the moment this setter is
      // called.
      this.sqlCases = maker(errorCollector)
    }

    public fun lexpExpression(lexpExpression: String?): Builder = apply {
      this.lexpExpression = lexpExpression
    }

    /**
     * Passing null leaves the current precision unchanged, so it does not reset it to 0.
     */
    public fun precision(precision: Long?): Builder = apply {
      if (precision != null) {
        this.precision = precision
      }
    }

    public fun direction(
      maker: (LookmlErrorCollector) -> TotalingDirection
    ): Builder = apply {
      this.direction = maker(errorCollector)
    }

    public fun mapLayer(
      maker: (LookmlErrorCollector) -> MapLayer
    ): Builder = apply {
      this.mapLayer = maker(errorCollector)
    }

    public fun namedValueFormat(
      maker: (LookmlErrorCollector) -> NamedValueFormat?
    ): Builder = apply {
      // When the maker returns null, valueFormat is cleared and strictValueFormat falls back to
      // false.
      val namedVf = maker(errorCollector)
      this.valueFormat = namedVf?.formatString
      this.strictValueFormat = namedVf?.strictValueFormat ?: false
    }

    public fun filters(filters: Map<String, String>?): Builder = apply {
      this.filters = filters
    }

    public fun filterExpression(filterExpression: String?): Builder = apply {
      this.filterExpression = filterExpression
    }

    public fun html(html: String?): Builder = apply {
      this.html = html
    }

    public fun approximate(approximate: Boolean): Builder = apply {
      this.approximate = approximate
    }

    public fun allowedValues(
      maker: (LookmlErrorCollector) -> List<Field.AllowedValue>
    ): Builder = apply {
      this.allowedValues = maker(errorCollector)
    }

    public fun actions(actionBuilder: (LookmlErrorCollector) -> List<Link>): Builder = apply {
      this.actions = actionBuilder(errorCollector)
    }

    public fun links(linkBuilder: (LookmlErrorCollector) -> List<Link>): Builder = apply {
      this.links = linkBuilder(errorCollector)
    }

    public fun requiredFields(requiredFields: List<String>?): Builder = apply {
      this.requiredFields = requiredFields
    }

    /**
     * Looks up each grant name in the model. Each unknown name is reported with the grant name and
     * the model name at this field's location. The whole list is still stored, unknown names
     * included. When the list is null, no lookups happen and null is stored.
     */
    public fun requiredAccessGrants(requiredAccessGrants: List<String>?, model: Model): Builder =
      apply {
        requiredAccessGrants?.forEach {
          model.accessGrant(it)
            ?: errorCollector.addIssueFromTemplate(
              template = LookmlErrorTemplate.UNKNOWN_ACCESS_GRANT,
              placeHolderValues = listOf(it, model.name),
              fileAndLineNumber = fileAndLineNumber
            )
        }
        this.requiredAccessGrants = requiredAccessGrants
      }

    /**
     * With overwrite false, the value is set only when no drill fields are stored yet. For
     * example, drillFields(listOf("a")) followed by drillFields(listOf("b"), false) keeps ["a"].
     * The default of true always replaces the stored value, null included.
     */
    public fun drillFields(
      drillFields: List<String>?,
      overwrite: Boolean = true
    ): Builder =
      apply {
        if (overwrite || this.drillFields == null) {
          this.drillFields = drillFields
        }
      }

    public fun skipDrillFilter(skipDrillFilter: Boolean): Builder = apply {
      this.skipDrillFilter = skipDrillFilter
    }

    public fun tiers(tiers: List<Any>?): Builder = apply {
      // Sets a default style name only when none is set yet. A styleName call made before tiers is
      // kept, and one made after tiers replaces the default.
      if (this.styleName == null) {
        this.styleName = "classic"
      }
      // A null tiers list still triggers the styleName default above.
      this.tiers = tiers
    }

    public fun tags(tags: List<String>?): Builder = apply {
      this.tags = tags
    }

    public fun listField(listField: String?): Builder = apply {
      this.listField = listField
      // The dollar sign is escaped, so sql holds the literal text "${", then the list field name,
      // then "}". It does not hold an interpolated Kotlin value.
      this.sql = "\${$listField}"
    }

    public fun percentile(percentile: Double?): Builder = apply {
      this.percentile = percentile
    }
  }
}
