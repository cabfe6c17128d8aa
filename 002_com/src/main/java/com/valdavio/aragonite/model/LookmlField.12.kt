/*
 * Models one view field (a dimension or measure) with its SQL, labels, grouping, privacy and
 * dependency data, and derives flags from it: whether it is enumerated, whether it is a pure
 * derived-table measure, whether it is localized, and its hop count. SqlCase holds WHEN clauses
 * and an optional ELSE label and renders them as a dialect-specific CASE expression; its Builder
 * collects cases and cleans labels when build is called. The companion object holds the default
 * timeframes and intervals, plus helpers for comma formatting, yes/no labels, titleized names and
 * extent field names.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.Interval
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlUtils
import com.valdavio.lookml_common.TimeFrame

data class LookmlField(
    override val name: String,
    private var sql: String,
    override val type: LookmlFieldType,
    private val viewLabel: String?,
    private val collector: String?,
    private var label: LocalizableString,
    private val extStudy: String?,
    private val intStudy: String?,
    private val extGroup: String?,
    override val primaryKey: Boolean = false,
    private val hidden: Boolean = false,
    private val description: String? = null,
    private val groupLabel: String? = null,
    private val groupItemLabel: String? = null,
    private val derivedTableDependencies: Set<String>? = null,
    private val derivedTableDepsExpanded: Boolean = false,
    private val derivedTableDepsRenamedForView: Boolean = false,
    private val liquidVariables: Set<String>? = null,
    private val symmetricAggregates: Boolean = false,
    private val extPrivacy: String? = null,
    private val intPrivacy: String? = null,
    private val extPhi: String? = null,
    private val intPhi: String? = null,
    private val dependencies: Set<String> = setOf(),
    private val fieldSets: List<String> = listOf(),
    private val extendedFieldSets: List<String> = listOf(),
    private val valueFormatName: String? = null,
    private val extraLookJson: Map<String, Any?>? = null,
    private val isGeneratedMeasure: Boolean = false,
    override val isAmbiguousDerivedMeasure: Boolean = false,
    private val conversionSource: String? = null,
    private val errorCollector: LookmlErrorCollectorImpl,
    private val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
) : FieldFromView, DrillableField {

  override fun toString() =
      "LookmlField(type=$type, name=$name, sql=$sql, viewLabel=$viewLabel, conversionSource=$conversionSource, " +
          "extStudy=$extStudy, extGroup=$extGroup, primaryKey=$primaryKey, hidden=$hidden, description=$description, " +
          "groupLabel=$groupLabel, groupItemLabel=$groupItemLabel, derivedTableDependencies=$derivedTableDependencies" +
          "symmetricAggregates=$symmetricAggregates, extPrivacy=$extPrivacy, intPrivacy=$intPrivacy, extPhi=$extPhi, " +
          "intPhi=$intPhi, dependencies=${dependencies.joinToString()})"

  val labelWithoutHyphens: LocalizableString
    get() = label.withoutRawHyphens()

  fun getParentViewWithHyphens(contentValidator: ContentValidator): String? {
    // Returns null when collector is null, so hopCount also returns null in that case.
    return collector?.let { validator(contentValidator).hyphenateIdentifier(it) }
  }

  fun isEnumeratedDimension(): Boolean {
    // The field must have a listed type and not be a primary key, so a STRING primary key gives
    // false.
    return !primaryKey && type in enumeratedTypes
  }

  // Non-measures are always false. With no extended field sets, the result rests only on whether
  // any dependency names at least one derived table. Otherwise, some extended field set must reach
  // a field that is a persisted or persistent derived dimension.
  override val isPureDerivedTableMeasure: Boolean
    get() {
      return type == LookmlFieldType.MEASURE &&
          if (extendedFieldSets.isEmpty()) {
            dependencies.flatMap { DerivedTableReference(it).derivedTableNames() }.any()
          } else {
            extendedFieldSets.any { fieldset ->
              // If one of the dimensions in the fieldset is marked as persisted,
              // and the fieldset restriction applies to it (i.e. the dimension exists in
              // every view that gets this measure), it's pure
              getIntersectedFields(fieldset).any { it.isPersistedDerivedDimension || it.isPersistentDerivedDimension }
            }
          }
    }

  // A null group label or group item label counts as not localized; any one true condition is
  // enough.
  override val isLocalizedField: Boolean
    get() = label.localized ||
        groupLabel?.startsWithTranslationIdiom() == true ||
        groupItemLabel?.startsWithTranslationIdiom() == true

  override fun hopCount(contentValidator: ContentValidator): Int? {
    val viewHyphenated = getParentViewWithHyphens(contentValidator)
    // The hop count is computed against the hyphenated parent view name, never the raw collector
    // value.
    return viewHyphenated?.let {
      UtilKt.hopCount(name, it, contentValidator)
    }
  }

  // Only LookmlField instances are kept, so parameters of other types drop out; a field matches if
  // it lists the set in either fieldSets or extendedFieldSets.
  private fun getIntersectedFields(fieldSet: String): List<LookmlField> {
    return validator(null)
        .fieldsAndParameters
        .filterIsInstance<LookmlField>()
        .filter { fieldSet in (it.fieldSets + it.extendedFieldSets) }
  }

  class SqlCase(
      val whenClauses: List<WhenClause>,
      val elseLabel: String?,
  ) {
    val numCases: Int = whenClauses.size

    fun asSql(htDialect: HTDialect): String {
      // Each label goes through the dialect's THEN preparation, while the WHEN sql is inserted as
      // given.
      val whenSql = whenClauses.map { it.run { "WHEN $sql THEN ${htDialect.prepareCaseThenPart(label)}" } }
      // With no ELSE label the result still has a newline, so for one clause ("x > 1", "big") the
      // output is CASE, WHEN x > 1 THEN <big>, an empty line, then END.
      val elseSql =
          if (elseLabel != null) "\nELSE ${htDialect.prepareCaseThenPart(elseLabel)}"
          else "\n"
      return ("CASE\n${whenSql.joinToString("\n")}$elseSql\nEND")
    }

    fun suggestions(): List<String> {
      // The ELSE label, if present, is appended last, after every WHEN label in clause order.
      return whenClauses.map { it.label }.let {
        if (elseLabel != null) it + elseLabel else it
      }
    }

    data class WhenClause(val sql: String, val label: String)

    class Builder(private val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber? = null) {
      /**
       * Cases stay in insertion order, which becomes the WHEN order in the rendered SQL.
       */
      val cases: MutableList<WhenClause> = mutableListOf()
      var elseLabel: String? = null

      fun addElse(elseLabel: String?) { this.elseLabel = elseLabel }

      fun addCase(label: String, sql: String) { cases += WhenClause(sql = sql, label = label) }

      /**
       * Call this after all addCase and addElse calls; later additions do not reach the returned
       * SqlCase.
       */
      fun build(errorCollector: LookmlErrorCollector? = null): SqlCase {
        // Strips ${TABLE} from labels, reporting an issue when anything was removed
        val cleaner: (String?, String) -> String? = { label, paramName ->
          val (l) = label?.replace("\${TABLE}", "") to label
          if (errorCollector != null && label != l) {
            // For example, "a${TABLE}" becomes "a" and one issue is logged with param name "label"
            // or "else". Nothing is logged when no collector is passed.
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.TABLE_NOT_ALLOWED_NON_SQL_PROPERTY,
                fileAndLineNum,
                listOf(paramName),
            )
          }
          l
        }
        return SqlCase(
            cases.map { (sql, label) -> WhenClause(sql = sql, label = cleaner(label, "label")!!) },
            cleaner(elseLabel, "else"),
        )
      }
    }
  }

  companion object {
    private val enumeratedTypes =
        setOf(
            LookmlFieldType.UNKNOWN,
            LookmlFieldType.STRING,
            LookmlFieldType.YESNO,
            LookmlFieldType.DATE_DATE,
            LookmlFieldType.DATE_QUARTER,
        )

    val DEFAULT_TIMEFRAMES =
        listOf(
            TimeFrame.RAW,
            TimeFrame.TIME,
            TimeFrame.DATE,
            TimeFrame.WEEK,
            TimeFrame.MONTH,
            TimeFrame.QUARTER,
            TimeFrame.YEAR,
        )

    val DEFAULT_INTERVALS =
        listOf(
            Interval.INTERVAL_MILLISECOND,
            Interval.INTERVAL_SECOND,
            Interval.INTERVAL_MINUTE,
            Interval.INTERVAL_HOUR,
            Interval.INTERVAL_DAY,
            Interval.INTERVAL_MONTH,
        )

    val DURATION_PARTITION = "_partialduration"
    val LOCATION_PARTITION = "_partiallocation"
    val DISTANCE_PARTITION = "_partialdistance"

    // Field names that usually hold identifiers or years rather than quantities
    private val LIKELY_COMMA_NAME_REGEX = Regex("(?i)(.*[._])?(id|year|zip|zipcode)")

    // (direction, extent) suffixes of the bounding fields generated for a field
    private val extentBoundPairs: List<Pair<String, String>> =
        listOf(
            "min" to "lat",
            "max" to "lat",
            "min" to "long",
            "max" to "long",
        )

    /**
     * The titleized name is passed with false as the second argument, the same slot
     * augmentLabelForYesNo fills from strict().
     */
    fun titleizeWithLocalizability(name: String): LocalizableString =
        UnLocalizedString(LookmlUtils.lookerTitleize(name), false)

    fun defaultFormattingHasCommas(field: Field): Boolean {
      // The name regex matches the whole name, so "user_id", "order.year" and "ID" turn commas
      // off, while "paid" and "revenue" keep them, as long as the field is a non-key number.
      return field.type.baseType == LookmlFieldBaseType.NUMBER &&
          !field.primaryKey &&
          !LIKELY_COMMA_NAME_REGEX.matches(field.name)
    }

    /**
     * For example, an unlocalized YESNO label "Is Active" becomes "Is Active (Yes / No)" and keeps
     * its strict flag; localized labels and other types are returned unchanged.
     */
    fun augmentLabelForYesNo(originalLabel: LocalizableString, type: LookmlFieldType): LocalizableString =
        if (originalLabel.localized || type != LookmlFieldType.YESNO) originalLabel
        else
            UnLocalizedString(
                originalLabel.rawValue() + " (Yes / No)",
                originalLabel.strict(),
            )

    /**
     * For a field named "loc" this gives loc_min_lat, loc_max_lat, loc_min_long and loc_max_long,
     * in the order of extentBoundPairs.
     */
    fun allExtentFieldsForField(field: LookmlField): List<String> =
        extentBoundPairs.map { (direction, extent) -> "${field.name}_${direction}_${extent}" }

  }
}
