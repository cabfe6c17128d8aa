/*
 * Turns a list of parsed YAML maps into a typed model: computeObjectMap sorts each top-level map
 * by its keyword into explores, views, datagroups, access grants and model-level settings, and
 * ModelFromYaml serves them through the Model interface. Views and explores are built on demand by
 * getView and explore. Both read raw maps through ParamsChecker, so keys that were never read can
 * be reported, and both cache their results in concurrent maps. Parse issues go to
 * modelErrorCollector, while each view and explore keeps its own collector whose issues are merged
 * upward. objectMap is lazy, so the first property or lookup that touches it runs the whole parse.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.AccessGrant
import com.valdavio.aragonite.interfaces.DataGroup
import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.Localizer
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.interfaces.Pivoter
import com.valdavio.aragonite.interfaces.PreparedQuery
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.interfaces.Settings
import com.valdavio.aragonite.interfaces.Table
import com.valdavio.aragonite.interfaces.TableWithErrors
import com.valdavio.aragonite.model.AccessGrantImpl
import com.valdavio.aragonite.model.LocalizedString
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.aragonite.model.LookmlField.Link.FormParam
import com.valdavio.aragonite.model.LookmlField.Link.FormParamType
import com.valdavio.aragonite.model.LookmlField.Link.Option
import com.valdavio.aragonite.model.LookmlJoin
import com.valdavio.aragonite.model.LookmlQuery
import com.valdavio.aragonite.model.LookmlView
import com.valdavio.aragonite.model.NamedValueFormat
import com.valdavio.aragonite.model.UnLocalizedString
import com.valdavio.aragonite.prepare.FieldNameValidator
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlUtils
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Collectors
import kotlin.jvm.internal.Ref

/**
 * An interpretation of LookML files, represented in typed Kotlin objects.
 */
class ModelFromYaml(
  val yamlDef: List<Any>,
  override val htDialect: HTDialect,
  override val settings: Settings = Aragonite.defaultSettings,
  override val dbTimezone: String? = null,
  override val queryTimezone: String? = null,
  private val derivedTableMaker: DerivedTable.DerivedTableMaker? = null,
  override val name: String = "__default_for_test",
  override val isDevMode: Boolean = false,
  private val tierComputer: Model.TierComputer? = null,
  private val userAttributeValidator: Model.UserAttributeValidator? = null,
  private val defaultLocale: String? = null,
  private val strictLocalization: Boolean? = false,
  private val localized: Boolean? = false,
  upstreamErrors: LookmlErrorCollector.UpstreamLookmlErrors? = null,
  private val mapLayerProvider: MapLayer.MapLayerProvider? = null,
  private val nameForLabel: String = name,
) : Model {
  /**
   * Holds issues from the model-level parse, including value formats, datagroups and persist
   * settings, plus unknown view parameters found by getView. modelDefinitionErrors exports it, and
   * validate merges it after the explore issues.
   */
  private val modelErrorCollector: LookmlErrorCollector = LookmlErrorCollectorImpl()

  /**
   * Upstream issues are merged before anything else, so they appear in modelDefinitionErrors
   * alongside the issues found by this model's own parse.
   */
  init {
    if (upstreamErrors != null) {
      modelErrorCollector.mergeUpstreamErrors(upstreamErrors)
    }
  }

  /** YamlLocalizer to translate labels in the model, else null. */
  override val localizer: Localizer?
        by lazy {
          // A localizer exists only when localized is exactly true; null and false both give none.
          // Reading it forces objectMap, because the locale definitions come from the parse.
          if (localized == true) YamlLocalizer(strictLocalization, defaultLocale, objectMap.localeDefs)
          else null
        }

  /**
   * The raw tree estimate from computeNestedSizeHeuristic is scaled by 2.25 and truncated, so an
   * estimate of 100 becomes 225.
   */
  val sizeHeuristic: Long by lazy {
    val fudgeFactor = 2.25
    (computeNestedSizeHeuristic(yamlDef) * fudgeFactor).toLong()
  }

  /**
   * A null localized flag counts as false here, which matches the localizer, since it also needs
   * an explicit true.
   */
  override val projectLocalized = localized ?: false

  /**
   * Caches of built views and explores keyed by name. ConcurrentHashMap is used because validate
   * builds explores from a parallel stream, so getView and explore can run on several threads at
   * once.
   */
  private val memoizedViewMap: MutableMap<String, LookmlView> = ConcurrentHashMap()
  private val memoizedExploreMap: MutableMap<String, LookmlExplore> = ConcurrentHashMap()

  /**
   * Map plus keeps the right-hand value for a shared key, so a model value format named like a
   * built-in one is replaced by the built-in.
   */
  override val valueFormatMap: Map<String, NamedValueFormat> by lazy {
    objectMap.valueFormats + NamedValueFormat.builtIns
  }

  /**
   * Joins the escaped allow-list entries into one alternation. makeLink uses containsMatchIn, so a
   * match anywhere in the URL is enough. The value is null when settings have no allow list, and
   * makeLink then skips the check.
   */
  private val urlWhitelistMatcher: Regex? by lazy {
    settings.actionUrlWhitelist?.let {
      Regex(it.joinToString("|") { t -> Regex.escape(t).replace("\\*", """.*""") })
    }
  }

  /**
   * The parse runs once, on first access. Kotlin's default lazy mode is synchronized, so other
   * threads that touch it meanwhile wait for the same ObjectMap.
   */
  val objectMap: ObjectMap by lazy {
    computeObjectMap(yamlDef, modelErrorCollector)
  }

    companion object {

        /**
         * Splits on any run of whitespace, so "5   hours" gives the same two parts as "5 hours".
         */
        private val WS_REGEX = "\\s+".toRegex()

        /**
         * lookmlDuration returns 0 seconds for this literal value instead of parsing it as an
         * amount and a unit.
         */
        private const val DISABLED_DURATION = "disabled"
        /**
         * These are top-level keywords that computeObjectMap routes to model-level settings. A map
         * is claimed by the first when branch whose key it contains, so the branch order there
         * decides ties.
         */
        const val PERSIST_FOR_KEY = "persist_for"
        const val PERSIST_WITH_KEY = "persist_with"
        const val CONNECTION_KEY = "connection"
        const val FISCAL_MONTH_OFFSET_KEY = "fiscal_month_offset"
        const val LABEL_KEY = "label"
        const val WEEK_START_DAY_KEY = "week_start_day"
        const val VALUE_FORMATS_KEY = "value_formats"
        private const val EXTENSION_KEY = "extension"
        private const val CASE_SENSITIVE_KEY = "case_sensitive"
        const val MAP_LAYER_KEY = "map_layers"

        /**
         * Recursive size walk: a map adds both keys and values, a list adds its items, a string
         * counts two per character, and anything else, null included, counts 8. For example
         * {"view": "orders"} gives 8 + 12 = 20.
         */
        fun computeNestedSizeHeuristic(yamlEntity: Any?): Long = when (yamlEntity) {
            is Map<*, *> -> yamlEntity.map { (k, v) ->
                computeNestedSizeHeuristic(k) + computeNestedSizeHeuristic(v)
            }.sum()

            is List<*> -> yamlEntity.map { computeNestedSizeHeuristic(it) }.sum()

            // we are naively assuming all string characters are 2 bytes
            is String -> yamlEntity.length * 2L

            else -> 8L
        }

        /**
         * Returns a copy of the explore map whose aggregate tables each have their nested
         * materialization map merged into the table and are tagged with the explore name. For
         * example {aggregate_table: a, materialization: {persist_for: "1 hour"}} becomes
         * {aggregate_table: a, persist_for: "1 hour", explore: name}.
         */
        @Suppress("ReturnCount", "ComplexMethod")
        private fun preTransformAggTables(exploreName: String, exploreYamlDef: Map<*, *>): Map<*, *> {
            val aggTables = exploreYamlDef["aggregate_tables"] as? List<*>
            val flattenedAggTables = aggTables?.mapNotNull { aggTable ->
                if (aggTable is Map<*, *>) {
                    val mat = aggTable["materialization"] as? Map<*, *>
                    val aggTableMutable = aggTable.toMutableMap()
                    if (mat != null) {
                        aggTableMutable.remove("materialization")
                        // putAll runs after the remove, so a materialization key that shares a
                        // name with a table key overwrites the table's value.
                        aggTableMutable.putAll(mat)
                    }
                    // Written last, so any explore key inside the table or its materialization is
                    // replaced by the owning explore's name.
                    aggTableMutable["explore"] = exploreName
                    aggTableMutable
                } else {
                    // entries that are not maps are dropped by mapNotNull
                    null
                }
            }
            // The key is always written back. With no aggregate_tables list it maps to null, which
            // ExploreDef reads as an empty set of aggregate tables.
            return exploreYamlDef + ("aggregate_tables" to flattenedAggTables)
        }

        /**
         * Produce a NamedValueFormat from the field definition
         *
         * Returns null and records an issue when the definition is invalid
         */
        private fun makeNamedValueFormat(
            yamlDef: Map<*, *>?,
            modelErrorCollector: LookmlErrorCollector
        ): NamedValueFormat? {
            // The cast fails on a null map; the only caller, in computeObjectMap, passes items it
            // has already checked are maps. No unknown-key check is run on this wrapper.
            val yamlDefWrapped = ParamsChecker(yamlDef as Map<*, *>)

            val name = yamlDefWrapped["name"] as? String
            val format = yamlDefWrapped["value_format"] as? String
            // Computed before the checks because every error path uses it.
            // fileAndLineNumFromParams throws AssertionError if the map has no line annotation.
            val errorLocation = fileAndLineNumFromParams(yamlDefWrapped)

            // Handle all the error cases which were tripped

            if (name == null) {
                // The checks run in order and stop at the first failure, so a definition with
                // neither name nor value_format reports only the missing name.
                modelErrorCollector.addIssueFromTemplate(LookmlErrorTemplate.NO_NAME_GIVEN_FOR_VALUE_FORMAT, errorLocation)
                return null
            }

            if (!FieldNameValidator.isValidLookerFieldLikeName(name)) {
                modelErrorCollector.addIssueFromTemplate(LookmlErrorTemplate.INVALID_VALUE_FORMAT_NAME, errorLocation)
                return null
            }
            if (format == null) {
                modelErrorCollector.addIssueFromTemplate(LookmlErrorTemplate.NO_VALUE_FORMAT_GIVEN_IN_DEFINITION, errorLocation)
                return null
            }

            // Any value that is not a real Boolean, such as the string "yes", is treated as false.
            val strictFormatChecking = yamlDefWrapped["strict_value_format"] as? Boolean ?: false

            return NamedValueFormat.make(
                name,
                format,
                strictFormatChecking,
                modelErrorCollector,
                errorLocation
            )
        }

        /**
         * Matches a trailing s only when a word character precedes it, so "hours" becomes "hour"
         * while a lone "s" is left as it is.
         */
        private val PLURAL_REGEX = Regex("(?<=\\w)s$")

        /**
         * Seconds per unit; a week is 604800. No larger unit is listed, so "2 months" is reported
         * as a bad unit.
         */
        private val UNIT_SIZE = mapOf(
            "second" to 1,
            "minute" to 60,
            "hour" to 60 * 60,
            "day" to 60 * 60 * 24,
            "week" to 60 * 60 * 24 * 7
        )

        /**
         * Converts text of the form amount and unit into seconds. "2 hours" splits into ["2",
         * "hours"]; "hours" is not a key, so the plural is stripped to "hour", worth 3600, which
         * gives 7200. Null input returns null with no issue, and every malformed form records an
         * issue and returns null.
         */
        fun lookmlDuration(
            durationDeclaration: String?,
            errorCollector: LookmlErrorCollector,
            fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
        ): Int? {
            if (durationDeclaration == null) return null
            // Checked before splitting, so "disabled" yields 0 instead of a malformed-duration
            // issue.
            if (durationDeclaration == DISABLED_DURATION) return 0

            val split = durationDeclaration.split(WS_REGEX)
            val amount = split.firstOrNull()?.toIntOrNull()
            // Both conditions share one issue, so "2" alone, "two hours" and "2 long hours" are
            // all reported as malformed.
            if (amount == null || split.size != 2) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.MALFORMED_DURATION_PARAMETER, fileAndLineNumber, listOf(durationDeclaration)
                )
                return null
            }
            val unit = split.last()

            // The exact unit is tried first and the singular form second, so "1 day" and "3 days"
            // both resolve. The lookup is case-sensitive, so "3 DAYS" is a bad unit.
            val unitSecs = UNIT_SIZE[unit] ?: UNIT_SIZE[PLURAL_REGEX.replace(unit, "")]
            if (unitSecs == null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.BAD_DURATION_UNIT, fileAndLineNumber, listOf(durationDeclaration)
                )
                return null
            }

            // For example "3 days" gives 3 × 86400 = 259200.
            return amount * unitSecs
        }

        // Internal parameters carry the source file and line annotations
        fun isInternalParam(paramName: String?) =
            paramName == "__FILE" || paramName == "__LINE_NUM"

        /**
         * Reads the annotations that every parsed map carries. The line number may arrive as Long
         * or Int and is narrowed to Int, and a missing file name falls back to "__inline__". A map
         * with no line number throws AssertionError, so callers must pass annotated maps.
         */
        fun fileAndLineNumFromParams(it: Map<*, *>): LookmlErrorCollector.FileAndLineNumber {
            val file = it["__FILE"] as? String
            val lineNum = (it["__LINE_NUM"] as? Long)?.toInt() ?: it["__LINE_NUM"] as? Int
            if (lineNum == null) throw AssertionError("Always expect a line num annotation in Looker YAML")
            return LookmlErrorCollector.FileAndLineNumber(file ?: "__inline__", lineNum)
        }
    }

    /**
     * Seconds from the model-level persist_for. computeObjectMap has already set it to null when
     * persist_with is also declared.
     */
    val persistFor: Int?
        get() = objectMap.persistFor

    /**
     * Resolved by name on every read. It is null when persist_with is absent or names a datagroup
     * the model does not define.
     */
    val persistWithDatagroup: DataGroup?
        get() =
            objectMap.persistWith?.let { datagroup(it) }

    /**
     * With no model label, the titleized nameForLabel is used; nameForLabel defaults to the model
     * name.
     */
    override val label: LocalizableString
        get() = objectMap.label ?: UnLocalizedString(LookmlUtils.lookerTitleize(nameForLabel), false)

    /**
     * Empty string when no connection keyword appears or its value is not a string.
     */
    override val connectionName: String
        get() = objectMap.connection

    /**
     * A missing or non-numeric fiscal_month_offset gives 0.
     */
    override val fiscalMonthOffset: Int
        get() = objectMap.fiscalMonthOffset ?: 0

    /**
     * An absent or unrecognized week_start_day gives 0.
     */
    override val weekStartOffset: Int
        get() = objectMap.weekStartOffset ?: 0

    /**
     * Null means the model did not declare case_sensitive as a Boolean.
     */
    override val caseSensitive: Boolean?
        get() = objectMap.caseSensitive

    /**
     * View parameter issues reach this collector only when getView builds a view, so the result
     * can grow as views are built.
     */
    override fun modelDefinitionErrors(): LookmlErrorCollector.UpstreamLookmlErrors {
        val unused = objectMap // loads the model so its definition errors are collected
        return modelErrorCollector.toUpstreamErrors()
    }

    /**
     * Only regular views count; a view declared with extension: required lives in a separate map
     * and is not found here.
     */
    override fun hasView(viewName: String): Boolean = objectMap.viewDefs.containsKey(viewName)

    /**
     * When a datagroup name repeats, the last definition wins, because computeObjectMap overwrites
     * by name.
     */
    override fun datagroup(datagroupName: String): DataGroup? =
        objectMap.dataGroupDefs[datagroupName]

    /**
     * When a grant name repeats, the last definition wins, because computeObjectMap overwrites by
     * name.
     */
    override fun accessGrant(accessGrantName: String): AccessGrant? =
        objectMap.accessGrants[accessGrantName]

    /**
     * Every named grant must exist and allow the user, so one unknown name denies access. An empty
     * collection allows access, since all is true on nothing.
     */
    override fun isAccessible(
        accessGrantNames: Collection<String>,
        userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>
    ): Boolean =
        accessGrantNames.all { agn ->
            accessGrant(agn)?.isAccessAllowed(userAttributeMap) == true
        }

    /**
     * Gathers issues from three sources in order: each access grant's validation, every explore
     * built in dev mode and then validated, and the model definition issues. Explores are built in
     * a parallel stream, and their results are collected into a list before they are merged.
     */
    override fun validate(internalParams: QueryInternalParameters): List<LookmlErrorCollector.LookmlError> {
        val validatingErrorCollector = LookmlErrorCollectorImpl()
        for ((_, value) in objectMap.accessGrants) {
            value.validate(validatingErrorCollector, internalParams)
        }
        // explore is called with devMode true. When isDevMode is false, these builds bypass the
        // cache and include the dev-only check for a missing join relationship.
        val exploreValidationErrors = objectMap.exploreDefs.toList().parallelStream()
            .map { explore(it.first, true).validate(internalParams) }
            .collect(Collectors.toList())
        for (x in exploreValidationErrors) {
            validatingErrorCollector.mergeUpstreamErrors(x)
        }

        // Merged after the explore builds, so unknown view parameters that getView reported while
        // building those explores are included.
        val upstreamErrors: LookmlErrorCollector.UpstreamLookmlErrors = modelDefinitionErrors()
        validatingErrorCollector.mergeUpstreamErrors(upstreamErrors)

        return validatingErrorCollector.issues()
    }

    /**
     * Create the requested Table from a view definition.
     *
     * @param viewName name of the view whose derived table definition is used; a name containing "::"
     * selects an aggregate table of the explore
     * @return created Table, a broken one if making the derived table reported errors, otherwise null
     */
    override fun provideTable(
        viewName: String,
        explore: Explore,
        liquidHandler: LiquidHandler,
        queryParams: QueryParams,
        internalParameters: QueryInternalParameters,
        alreadyMade: Map<String, Table>
    ): Table? {
        // The maker is optional in the constructor but required here; calling without one throws
        // AssertionError.
        if (derivedTableMaker == null) throw AssertionError("must provide way to make a derived table")

        val dtDef: Map<String, Any?> =
            when {
                // A name like "sales::daily" selects the aggregate table "daily", taken after the
                // last "::", of the explore passed in. The prefix is not used for the lookup, and
                // getValue throws if the explore or the table is unknown.
                viewName.contains("::") ->
                    objectMap.exploreDefs.getValue(explore.name).aggregateTableDefs.getValue(viewName.split("::").last())
                else -> {
                    val viewDef = objectMap.viewDefs[viewName]
                    if (viewDef == null) {
                        TODO("missing view for dt")
                    } else
                        if (viewDef.derivedTable == null) {
                            // getView finds the view because its definition was just found. A view
                            // with no derived_table becomes an anonymous table and returns before
                            // any derived-table work.
                            val view = getView(viewName)!!
                            return makeAnonymousTable(view)
                        }
                        else viewDef.derivedTable
                }
            }

        // The definition must carry __FILE and __LINE_NUM, or getValue throws. The line goes
        // through toString, so both Long and Int values parse.
        val fileAndLineNum =
            LookmlErrorCollector.FileAndLineNumber(
                dtDef.getValue("__FILE") as String,
                dtDef.getValue("__LINE_NUM").toString().toInt()
            )
        val errorCollector = LookmlErrorCollectorImpl(fileAndLineNum, explore.name)
        // Only earlier tables that are DerivedTable instances are passed to the maker; other
        // tables already made are left out.
        val alreadyMadeDts = alreadyMade.filterValues { it is DerivedTable }.mapValues { it.value as DerivedTable }
        val dt = derivedTableMaker.makeDerivedTableFromRawDefinition(
            viewName,
            dtDef as Map<String, Any>,
            explore,
            errorCollector,
            liquidHandler,
            queryParams,
            internalParameters,
            alreadyMadeDts
        )

        // A made table is returned first. If none was made but errors were reported, a BrokenTable
        // carries them; with no table and no error the result is null.
        return when {
            dt != null -> dt
            errorCollector.errors().isNotEmpty() -> {
                makeBrokenTable(
                    viewName,
                    errorCollector,
                    fileAndLineNum
                )
            }
            else -> null
        }
    }

    /**
     * Packs the collected issues with the view name and location into a TableWithErrors, so
     * provideTable returns a table that reports them instead of null.
     */
    private fun makeBrokenTable(
        viewName: String,
        errorCollector: LookmlErrorCollectorImpl,
        fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
    ): TableWithErrors = BrokenTable(errorCollector, viewName, fileAndLineNumber)

    /**
     * Wraps a view that has no derived table as a plain Table.
     */
    private fun makeAnonymousTable(view: LookmlView): Table = AnonymousTable(view)

    /**
     * Builds an explore over a single view, with no joins, queries or aggregate tables, named
     * after the view. It returns null when the view is unknown and is never cached.
     */
    fun singleViewExplore(viewName: String, devMode: Boolean): Explore? =
        getView(viewName)
            ?.let { viewForBase ->
                val fileAndLineYaml = mapOf(
                    "__FILE" to viewForBase.fileAndLineNum.file,
                    "__LINE_NUM" to viewForBase.fileAndLineNum.lineNum,
                )
                // The definition holds only the file and line keys, so the explore properties take
                // their defaults, and the label is titleized from the view name.
                val plainProps = ExploreDef(fileAndLineYaml, viewName)
                LookmlExplore(
                    viewName,
                    devMode,
                    this,
                    viewForBase,
                    exploreDefErrors = viewForBase.definitionErrors,
                    exploreFileAndLineNumber = viewForBase.fileAndLineNum,
                    exploreProperties = plainProps,
                )
            }

    // Builds an Explore from its YAML definition, resolving its joins, fields, queries and errors.
    override fun explore(exploreName: String, devMode: Boolean): Explore {
        // The cache is used only when the requested mode matches the model's own. A build in the
        // other mode runs again on every call and is not stored.
        val memoizedExplore = memoizedExploreMap.get(exploreName)
        if (memoizedExplore != null && devMode == isDevMode) return memoizedExplore
        // An unknown name throws NoSuchExploreException. Explores declared with extension:
        // required are not in exploreDefs, so they throw too.
        val exploreDef = objectMap.exploreDefs.get(exploreName) ?: run {
                throw Model.NoSuchExploreException(exploreName)
            }
        // Each build collects into a collector of its own, starting from the definition's issues, so
        // a rebuild doesn't list them twice.
        val errorCollector = LookmlErrorCollectorImpl(exploreName = exploreName)
            .also { it.mergeUpstreamErrors(exploreDef.errorCollector.toUpstreamErrors()) }
        // ExploreDef's constructor has already read every key it knows through the wrapper, so
        // only keys it never reads are reported as unknown. The report repeats on every build
        // because each build starts a new collector.
        exploreDef.yamlDefWrapped.checkParams(
            errorCollector, "explore definition"
        )
        // A missing base view adds two issues and returns a fieldless explore at once; that result
        // is not cached.
        val viewForBase = getView(exploreDef.viewName) ?: run {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_VIEW_FOR_EXPLORE,
                    exploreDef.fileAndLineNum,
                    listOf(exploreDef.view ?: exploreName)
                )
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_VIEW_REFERENCED_BY_EXPLORE,
                    exploreDef.fileAndLineNum,
                    listOf(exploreDef.viewName, exploreName)
                )
                return blankExplore(errorCollector, exploreName, exploreDef, devMode)
            }
        // The issue names the unknown datagroup and this model.
        if (exploreDef.persistWith != null && this.datagroup(exploreDef.persistWith) == null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.PERSIST_WITH_UNKNOWN_DATAGROUP,
                    exploreDef.fileAndLineNum,
                    listOf(exploreDef.persistWith, name)
                )
            }
        // The view key is checked on its own. When from is also set, from picks the base view, but
        // an unknown view key is still reported.
        if (exploreDef.view != null && !this.hasView(exploreDef.view)) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_VIEW_REFERENCED_BY_EXPLORE,
                    exploreDef.fileAndLineNum,
                    listOf(exploreDef.view, exploreDef.name)
                )
            }
        // A dialect without joins gets one issue per declared join, and the build goes on with no
        // joins, so the explore still works over its base view.
        val declaredJoins = if (!htDialect.supportsJoins()) {
            if (exploreDef.joins.isNotEmpty()) {
                    exploreDef.joins.forEach {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_JOINS,
                            fileAndLineNumFromParams(it),
                            listOf(htDialect.label)
                        )
                    }
                    // We set the joins to empty for the rest of processing.
                    listOf()
                } else exploreDef.joins
        } else exploreDef.joins
        // Each join map becomes a LookmlJoin, or null when its view is unknown; mapNotNull drops
        // the nulls.
        var joins = declaredJoins.mapNotNull { joinMap: Any? ->
            joinMap as Map<Any?, Any?>
            // outer_only is exempt from the unknown-parameter report even though this method never
            // reads it.
            val params = ParamsChecker(joinMap, setOf("outer_only"))
            val joinFileAndLineNum = fileAndLineNumFromParams(params)
            // join must be a string or the cast throws. from, when present, names the view to use,
            // so join: buyers with from: users joins the users view under the name buyers.
            val joinName = params.get("join") as String
            val viewName = (params.get("from") ?: joinName) as String
            // The type is upper-cased and matched against JoinType names, and it defaults to
            // LEFT_OUTER when absent. An unrecognized type such as "cross join" records an issue
            // naming the dialect's valid types and falls back to LEFT_OUTER.
            val joinType = try {
                LookmlObjectTypes.JoinType.valueOf(
                    (params.get("type") as? String)?.uppercase() ?: "LEFT_OUTER"
                )
            } catch (e: IllegalArgumentException) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.UNSUPPORTED_OR_UNKNOWN_JOIN_TYPE,
                        joinFileAndLineNum,
                        listOf((params.get("type") as? String) ?: "", htDialect.label, htDialect.validJoinTypes().joinToString(", "))
                    )
                    LookmlObjectTypes.JoinType.LEFT_OUTER
                }
            val foreignKey = params.get("foreign_key") as? String
            val declaredRelationship =
                params.get("relationship") as? String
            // Reading keys goes straight to the wrapped map and marks nothing. A join is bare when
            // it has only annotations and the view_label, required_joins, fields or join keys; a
            // bare join may leave out the relationship and the join method without any issue.
            val assumeValidBareJoin = params.keys.all { key ->
                (key is String) && (
                    isInternalParam(key) ||
                        key == "view_label" ||
                        key == "required_joins" ||
                        key == "fields" ||
                        key == "join"  // allow "join" since that's the join's name
                    )
            }
            // An unknown relationship records an issue and falls back to MANY_TO_ONE, the same
            // default used when none is declared.
            val relationship = if (declaredRelationship != null) {
                try {
                    LookmlObjectTypes.JoinRelationship.valueOf(
                        declaredRelationship.uppercase()
                    )
                } catch (e: IllegalArgumentException) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.INVALID_JOIN_RELATIONSHIP, joinFileAndLineNum
                    )
                    LookmlObjectTypes.JoinRelationship.MANY_TO_ONE
                }
            } else {
                // run required 'join relationship' checks only in dev_mode
                if (devMode) {
                    // Relationship is required whenever `foreign_key:` is absent and the
                    // join declares more than a bare join.
                    if (foreignKey == null && !assumeValidBareJoin) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.JOIN_RELATIONSHIP_MISSING, joinFileAndLineNum
                        )
                    }
                }
                // default to many_to_one
                LookmlObjectTypes.JoinRelationship.MANY_TO_ONE
            }
            // fields is either a String or a List<String>
            val fields = params.get("fields").let {
                // A single string becomes a one-item list; any other value that is not a list
                // gives null.
                if (it is String) listOf(it) else it as? List<String>
            }
            // TODO make this lazy
            val viewObj = getView(viewName)
            // These reads go through params, so the keys count as known when checkParams runs
            // below.
            val sqlOn = params.get("sql_on") as? String
            val sqlTableName = params.get("sql_table_name") as? String
            val requiredAccessGrants = params.get("required_access_grants") as? List<String>
            val requiredJoins = params.get("required_joins") as? List<String>
            val sql = params.get("sql") as? String
            // view_label may be a plain string or a map with a locale_key.
            val viewLabel = localizedStringParam(params.get("view_label"))
            val sqlWhere = params.get("sql_where") as? String
            // The UNKNOWN_VIEW issue gets the view name twice and then the model name, and the
            // join is dropped.
            val join = if (viewObj == null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.UNKNOWN_VIEW,
                        fileAndLineNumFromParams(params),
                        listOf(viewName, viewName, name)
                    )
                    null
                } else {
                    LookmlJoin(
                        joinName,
                        sqlOn,
                        foreignKey,
                        viewObj,
                        joinType,
                        relationship,
                        fileAndLineNumFromParams(params),
                        fields,
                        sqlTableName,
                        requiredAccessGrants ?: listOf(),
                        requiredJoins ?: listOf(),
                        sql,
                        viewLabel,
                        sqlWhere,
                        exploreName
                    )
                }
            // A join that is not a valid real join gets a missing-method issue unless it is bare,
            // and in either case checkParams is skipped. Unknown join keys are therefore reported
            // only for valid joins and for joins whose view is unknown.
            if (join != null && !join.declarationIsValidRealJoin()) {
                if (!assumeValidBareJoin) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.MISSING_OR_MISSPELLED_JOIN_METHOD,
                        joinFileAndLineNum,
                        listOf(join.name, exploreName)
                    )
                }
            } else {
                params.checkParams(errorCollector, "join")
            }
            join
        }
        // Same shape rule as join fields: a string becomes a one-item list, and any other value
        // that is not a list gives null.
        val fields = exploreDef.fields.let {
            if (it is String) listOf(it)
            else it as? List<String>
        }
        // Each query map becomes a LookmlQuery keyed by its name, and the query key must be a
        // string. Dimension, measure and filter names pass through qualifiedName with the base
        // view name, while pivots are kept as written.
        val lookmlQueries = exploreDef.lookmlQueries.map {
            val declaredName = it.get("query") as String
            val label = localizedStringParam(it.get("label"))
                ?: LookmlField.titleizeWithLocalizability(declaredName)
            // Filter values are stringified with toString, so a YAML true becomes "true", unlike
            // field filters in getView, which turn it into "yes".
            val filters = it.get("filters") as? Map<String, Any>
                ?: mapOf()
            val dimensions = (it.get("dimensions") as? List<String>
                ?: listOf()).map {
                LookmlExplore.qualifiedName(it, exploreDef.viewName)
            }
            val measures = (it.get("measures") as? List<String>
                ?: listOf()).map {
                LookmlExplore.qualifiedName(it, exploreDef.viewName)
            }
            val pivots = (it.get("pivots") as? List<String>
                ?: listOf())
            val lookmlQuery = LookmlQuery(
                declaredName,
                label,
                filters.mapKeys { (name, _) ->
                    LookmlExplore.qualifiedName(name, exploreDef.viewName)
                }.mapValues { it.value.toString() },
                dimensions,
                measures,
                pivots
            )
            // toMap keeps the last query when two share a name.
            lookmlQuery.name to lookmlQuery
        }.toMap()

        // collect possible errors from the base view and the joined views
        val allViews = listOf(viewForBase) + joins.map(LookmlJoin::view)
        for (view in allViews) {
            errorCollector.mergeUpstreamErrors(view.definitionErrors)
        }

        // Names take the form explore::table, the same form provideTable splits on "::" to find
        // the table definition.
        val aggregateTablesDeclared = exploreDef.aggregateTableDefs.keys.map {
            "${exploreName}::${it}"
        }
        // A dialect without persistent derived tables gets no aggregate tables, and no issue is
        // recorded.
        val aggregateTables =
            if (htDialect.supportsPersistentDerivedTables()) {
                if (aggregateTablesDeclared.isNotEmpty()) {
                    aggregateTablesDeclared
                } else {
                    // no aggregate tables declared for this explore
                    listOf<String>()
                }
            } else {
                listOf<String>()
            }

        //Supports Case Sensitive
        if (exploreDef.caseSensitive != null && !htDialect.supportsCaseSensitive()) {
                // This applies to the explore's own case_sensitive the same dialect check that
                // computeObjectMap makes for the model-level key.
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_CASE_SENSITIVE,
                    exploreDef.fileAndLineNum,
                    listOf(htDialect.label)
                )
            }

        // The collector is exported here, so the explore carries exactly the issues gathered up to
        // this point.
        return LookmlExplore(
            exploreName,
            devMode,
            this,
            viewForBase,
            joins,
            fields,
            lookmlQueries,
            aggregateTables,
            errorCollector.toUpstreamErrors(),
            exploreDef.fileAndLineNum,
            exploreDef.view,
            exploreDef.symmetricAggregates,
            exploreDef
        ).also {
            // only cache if dev mode matches
            if (devMode == isDevMode) {
                memoizedExploreMap[exploreName] = it
            }
        }
    }

    /**
     * Builds a fieldless explore for a definition whose base view is missing. Its properties still
     * come from the definition, a prepared query carries only the build issues, and lookupField
     * throws.
     */
    private fun blankExplore(
        errorCollector: LookmlErrorCollectorImpl,
        exploreName: String,
        exploreDef: ExploreDef,
        devMode: Boolean
    ): Explore {
        // ExploreProperties is delegated to the definition, so the label, filters and similar
        // values still reflect the YAML.
        return object : Explore, ExploreProperties by exploreDef {
            override val model: Model
                get() = this@ModelFromYaml

            override val name: String = exploreName

            override val exploreFileAndLineNumber: LookmlErrorCollector.FileAndLineNumber =
                exploreDef.fileAndLineNum

            override val devMode = devMode

            /**
             * The query parameters are ignored; the prepared query only carries a copy of the
             * build issues.
             */
            override fun prepareQuery(
                params: QueryParams,
                internalParams: QueryInternalParameters,
                lexpHandler: LexpHandler,
                informationSchema: LookmlObjectTypes.InformationSchema?,
                pivoter: Pivoter?
            ): PreparedQuery {
                // Carries the errors collected while building this explore into the query
                val noOpCollector = LookmlErrorCollectorImpl()
                noOpCollector.mergeUpstreamErrors(errorCollector.toUpstreamErrors())
                return ShellPreparedQuery(noOpCollector)
            }

            /**
             * The same issues every time, since the explore is never rebuilt.
             */
            override fun validate(internalParams: QueryInternalParameters): LookmlErrorCollector.UpstreamLookmlErrors {
                // These are the errors from creating this explore, not from validating it
                return errorCollector.toUpstreamErrors()
            }

            override fun getField(fieldName: String, allowExcluded: Boolean): FieldFromView? {
                return null
            }

            override fun lookupField(fieldName: String, allowExcluded: Boolean): FieldFromView {
                // This is expected to not be called
                throw AssertionError("Should not lookupField on a blankExplore shell.")
            }

            override fun allFields(showExcluded: Boolean): Collection<FieldFromView> {
                return emptyList()
            }

            /**
             * Access to the explore is granted, while fieldIsAccessible denies every field,
             * matching the empty field list.
             */
            override fun isAccessible(userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>) = true

            override fun fieldIsAccessible(
                fieldName: String,
                userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>
            ) = false

            /**
             * Empty, unlike validate, which returns the issues collected while building.
             */
            override val exploreDefErrors: LookmlErrorCollector.UpstreamLookmlErrors
                get() = LookmlErrorCollectorImpl.UpstreamErrorsImpl(emptyList(), emptyList())
        }
    }

    /**
     * True once explore has cached a build made in the model's own mode; builds in the other mode
     * never set it.
     */
    fun expectMemoizedExplore(exploreName: String): Boolean {
        return memoizedExploreMap.contains(exploreName)
    }

    /**
     * Builds a view on first request and caches it. Each field map feeds one LookmlField.Builder
     * key by key, and build may return several fields for one map; a map with no name-giving
     * keyword yields an issue and no fields. Field names are then deduplicated, view-level checks
     * run, and the finished view is stored.
     */
    internal fun getView(name: String): LookmlView? {
        // Cache hits return at once, without repeating the view checks or their issues.
        memoizedViewMap[name]?.let { return it }

        // Unknown names and views declared with extension: required return null.
        val viewDef = objectMap.viewDefs[name] ?: return null

        // View issues go to this collector and are exported as definitionErrors. Unknown view keys
        // go to modelErrorCollector below instead.
        val viewErrorCollector = LookmlErrorCollectorImpl(viewDef.fileAndLineNum)
        // A shared counter gives each field map an increasing order in declaration order, 0.0,
        // 1.0, 2.0 and so on, including maps that later yield no field.
        val orderIdx = Ref.IntRef()
        val fieldsInView = viewDef.fields
            .flatMap { paramsMapForField ->
                val fileAndLineNumber = fileAndLineNumFromParams(paramsMapForField)
                val singleFieldFormer = LookmlField.Builder(
                    name, fileAndLineNumber, htDialect, tierComputer, (orderIdx.element++).toDouble()
                )

                // The view's label is the default for every field. It is passed with false, while
                // a field's own view_label passes true.
                if (viewDef.label != null) {
                    singleFieldFormer.viewLabel(
                        viewDef.label,
                        false
                    )
                }
                // Keys are applied in the map's order. Field filter values of true and false
                // become "yes" and "no", and other values are stringified. Casts such as value as
                // String throw on a wrong type, and the exception ends the whole view build.
                paramsMapForField.forEach { (key, value) ->
                    when (key) {
                        "dimension" -> singleFieldFormer
                            .name(value.toString())

                        "measure" -> singleFieldFormer
                            .isMeasure(true)
                            .name(value.toString())

                        "filter" -> singleFieldFormer
                            .isFilter(true)
                            .name(value.toString())

                        "parameter" -> singleFieldFormer
                            .isParameter(true)
                            .name(value.toString())

                        "dimension_group" -> singleFieldFormer
                            .isGroup(true)
                            .name(value.toString())

                        "type" -> {
                            // A zipcode type also gets a map layer from a helper that is given the
                            // field's context.
                            singleFieldFormer.type(value as String)
                            if (value == "zipcode") {
                                singleFieldFormer.mapLayer(ModelFromYamlGetViewLambda1(singleFieldFormer, fileAndLineNumber, paramsMapForField, this, name, orderIdx, viewDef, viewErrorCollector))
                            }
                        }

                        "precision" -> singleFieldFormer
                            .precision(value as? Long)

                        "hidden" -> singleFieldFormer.hidden(
                            value as? Boolean ?: false,
                        )

                        "sql_start" -> singleFieldFormer.sqlStart(value as String)

                        "sql_end" -> singleFieldFormer.sqlEnd(value as String)

                        "sql" -> singleFieldFormer.sql(value as String)

                        "html" -> singleFieldFormer.html(value as? String)

                        "required_fields" -> singleFieldFormer
                            .requiredFields(value as? List<String>)

                        "order_by_field" -> singleFieldFormer
                            .orderByField(
                                value as String?,
                            )

                        "primary_key" -> singleFieldFormer.primaryKey(
                            value as? Boolean
                                ?: false,
                        )

                        "alpha_sort" -> singleFieldFormer.alphaSort(
                            value as? Boolean
                                ?: false,
                        )

                        "suggestable" -> singleFieldFormer.suggestable(
                            value as? Boolean
                                ?: true,
                        )

                        "suggestions" -> singleFieldFormer
                            .suggestions(value as? List<String>)

                        "suggest_persist_for" ->
                            singleFieldFormer.suggestPersistFor(ModelFromYamlGetViewLambda2(value, singleFieldFormer, fileAndLineNumber, paramsMapForField, this, name, orderIdx, viewDef, viewErrorCollector))

                        "bypass_suggest_restrictions" -> singleFieldFormer.bypassSuggestRestrictions(
                            value as? Boolean
                                ?: false,
                        )

                        "full_suggestions" -> singleFieldFormer
                            .fullSuggestions(value as? Boolean)

                        "allow_approximate_optimization" -> singleFieldFormer.allowApproximateOptimization(
                            value as? Boolean
                                ?: false,
                        )

                        "approximate" -> {
                            // approximate applies only to count and count_distinct fields, and
                            // only on dialects with approximate count distinct. Anywhere else the
                            // key is handled like an unknown one.
                            if (htDialect.supportsApproximateCountDistinct() &&
                                (
                                        paramsMapForField["type"] == "count" ||
                                                paramsMapForField["type"] == "count_distinct"
                                        )
                            ) {
                                singleFieldFormer.approximate(
                                    value as? Boolean
                                        ?: false,
                                )
                            } else {
                                unknownParamInField(
                                    key,
                                    singleFieldFormer,
                                    fileAndLineNumber,
                                )
                            }
                        }

                        "filters" ->
                            singleFieldFormer
                                .filters(
                                    (value as? Map<String, *>)
                                        ?.filterKeys { !isInternalParam(it) }
                                        ?.mapValues { (_, value) ->
                                            when (value) {
                                                is Boolean -> if (value) {
                                                    "yes"
                                                } else {
                                                    "no"
                                                }

                                                else -> value.toString()
                                            }
                                        },
                                )

                        "filter_expression" ->
                            singleFieldFormer
                                .filterExpression(value as? String)

                        "allowed_values" ->
                            singleFieldFormer.allowedValues(ModelFromYamlGetViewLambda3(value, singleFieldFormer, fileAndLineNumber, paramsMapForField, this, name, orderIdx, viewDef, viewErrorCollector))

                        "tiers" -> singleFieldFormer.tiers(
                            (value as? List<*>)?.filterNotNull(),
                        )

                        "style" -> singleFieldFormer.styleName(
                            value as? String,
                        )

                        "sql_case" -> singleFieldFormer.sqlCases(SqlCaseFromMap(value))

                        "convert_tz" -> singleFieldFormer.convertTz(
                            value as? Boolean
                                ?: false,
                        )

                        "datatype", "string_datatype" -> singleFieldFormer.datatype(
                            LookmlObjectTypes.DataType.valueOf(
                                (value as String).uppercase(Locale.ROOT),
                            ),
                        )

                        "timeframes" -> singleFieldFormer.timeframes(
                            value as List<String>,
                        )

                        "intervals" -> singleFieldFormer.intervals(
                            value as List<String>,
                        )

                        "alias" -> singleFieldFormer
                            .withAliases((value as? List<String>) ?: listOf(value as String))

                        "expression" -> singleFieldFormer.lexpExpression(value as? String)

                        "sql_distinct_key" -> singleFieldFormer
                            .sqlDistinctKey(value as? String)

                        "actions" -> singleFieldFormer.actions(RawActionsToLinks(value, singleFieldFormer, fileAndLineNumber, paramsMapForField, this, name, orderIdx, viewDef, viewErrorCollector))

                        "links" -> singleFieldFormer.links(RawLinksToLinks(value, singleFieldFormer, fileAndLineNumber, paramsMapForField, this, name, orderIdx, viewDef, viewErrorCollector))

                        "direction" -> singleFieldFormer.direction(ToTotalingDirection(value, singleFieldFormer, fileAndLineNumber, paramsMapForField, this, name, orderIdx, viewDef, viewErrorCollector))

                        "label" -> singleFieldFormer
                            .label(
                                localizedStringParam(value),
                            )

                        "view_label" ->
                            singleFieldFormer.viewLabel(
                                localizedStringParam(value),
                                true,
                            )

                        "group_label" -> singleFieldFormer
                            .groupLabel(
                                localizedStringParam(value),
                            )

                        "field_group_variant" -> singleFieldFormer.groupItemLabel(
                            localizedStringParam(value),
                        )

                        "label_from_parameter" -> singleFieldFormer.labelFromParameter(
                            value as? String
                        )
                        
                        "default_value" -> singleFieldFormer.defaultValue(
                            value as? String
                        )
                        
                        "description" -> singleFieldFormer
                            .description(
                                localizedStringParam(value),
                            )

                        "tags" -> singleFieldFormer.tags(
                            value as? List<String>,
                        )

                        "required_access_grants" ->
                            singleFieldFormer
                                .requiredAccessGrants(
                                    value as? List<String>,
                                    this@ModelFromYaml,
                                )

                        "list_field" -> singleFieldFormer.listField(
                            value as? String,
                        )

                        "value_format" -> singleFieldFormer
                            .valueFormat(value as? String)

                        "value_format_name" ->
                            singleFieldFormer.namedValueFormat(ToNamedValueFormat(value, singleFieldFormer, fileAndLineNumber, paramsMapForField, this, name, orderIdx, viewDef, viewErrorCollector))

                        "drill_fields" -> singleFieldFormer
                            .drillFields(
                                value as? List<String>,
                            )

                        "skip_drill_filter" -> singleFieldFormer
                            .skipDrillFilter(
                                value as? Boolean
                                    ?: false,
                            )

                        "percentile" -> singleFieldFormer
                            .percentile(
                                (value as? Long)?.toDouble(),
                            )

                        "map_layer" -> singleFieldFormer.mapLayer(ToMapLayer(value, singleFieldFormer, fileAndLineNumber, paramsMapForField, this, name, orderIdx, viewDef, viewErrorCollector))

                        "suggest_dimension" -> singleFieldFormer
                            .suggestDimension(
                                value as? String,
                            )

                        "suggest_explore" -> singleFieldFormer
                            .suggestExplore(
                                value as? String,
                            )

                        "sql_latitude" -> singleFieldFormer
                            .sqlLatitude(
                                value as? String,
                            )

                        "sql_longitude" -> singleFieldFormer
                            .sqlLongitude(
                                value as? String,
                            )

                        "start_location_field" -> singleFieldFormer
                            .startLocationField(
                                value as? String,
                            )

                        "end_location_field" -> singleFieldFormer
                            .endLocationField(
                                value as? String,
                            )

                        "units" -> singleFieldFormer
                            .units(value as? String)

                        "can_filter" ->
                            singleFieldFormer
                                .canFilter(value as? Boolean)

                        "case_sensitive" ->
                            singleFieldFormer
                                .caseSensitive(value as? Boolean)

                        // Unused params
                        "decimals",
                        "sets",
                        "full_suggestions",
                        "allow_fill",
                        "required_joins",
                        "suggestions",
                        "bypass_suggest_restrictions",
                        "suggest_persist_for",
                        -> {
                        }

                        else -> {
                            // Annotation keys are skipped. Any other unmatched key is recorded on
                            // the builder through unknownParamInField, not in the view collector.
                            if (!isInternalParam(key as? String)) {
                                unknownParamInField(key, singleFieldFormer, fileAndLineNumber)
                            }
                        }
                    }
                }

                // Runs after all keys, so every measure is given the view-level drill_fields, with
                // false, after any drill_fields of its own.
                if (singleFieldFormer.isMeasure) {
                    singleFieldFormer.drillFields(viewDef.drillFields, false)
                }

                // Only dimension, measure, filter, parameter and dimension_group set a name. A map
                // with none of them yields no field and an issue at its location.
                if (singleFieldFormer.hasName()) {
                    singleFieldFormer.build()
                } else {
                    viewErrorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.FIELD_DEFINITION_MUST_CONTAIN_NAME_GIVING_PARAM,
                        fileAndLineNumber,
                    )
                    listOf()
                }
            }

        // A redefined field replaces the earlier one after the redefinition is reported
        val fieldMap = mutableMapOf<String, LookmlField>()
        for (field in fieldsInView) {
            // For example, two dimension: id entries give one REDEFINITION_OF_FIELD issue, and the
            // later definition is kept.
            if (fieldMap.containsKey(field.name)) {
                val internallyCreatedFor = fieldMap[field.name]!!.internallyCreatedFor
                // When either copy was created internally for another field, the internal variant
                // is reported instead, naming the field it was created for; the earlier copy's
                // value is taken first.
                if (internallyCreatedFor == null && field.internallyCreatedFor == null) {
                    viewErrorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.REDEFINITION_OF_FIELD,
                        field.fileAndLineNum,
                        listOf(field.name)
                    )
                } else {
                    viewErrorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.REDEFINITION_OF_INTERNAL_FIELD,
                        field.fileAndLineNum,
                        listOf(
                            field.name,
                            internallyCreatedFor ?: field.internallyCreatedFor
                        ) as List<String>
                    )
                }
            }
            fieldMap[field.name] = field
        }

        // The conflict is reported, but the view is still built: sqlTableName keeps the declared
        // value and isDerivedTable is true.
        if (viewDef.sqlTableName != null && viewDef.derivedTable != null) {
            viewErrorCollector
                .addIssueFromTemplate(
                    LookmlErrorTemplate.VIEW_CANNOT_USE_BOTH_DERIVED_TABLE_AND_SQL_TABLE_NAME,
                    templateArgs = listOf(name),
                )
        }

        // Runs after ViewDef has read all its keys, so only keys it never reads are reported,
        // other than view and the annotations. These issues reach modelDefinitionErrors only after
        // this view has been built.
        viewDef.yamlDefWrapped.checkParamsWithError(
            modelErrorCollector,
            LookmlErrorTemplate.UNKNOWN_VIEW_PARAMETER
        )

        // containsKey goes to the wrapped map, while get marks fields as read. A null value and a
        // non-list value each give a warning, and in both cases ViewDef.fields is empty.
        if (viewDef.yamlDefWrapped.containsKey("fields")) {
            if (viewDef.yamlDefWrapped.get("fields") == null) {
                viewErrorCollector.syntaxWarn(
                    "No fields specified in view \"(?)\".",
                    templateArgs = listOf(name),
                    docsLink = "develop/fields-for-view"
                )
            } else if (viewDef.yamlDefWrapped.get("fields") !is List<*>) {
                viewErrorCollector.syntaxWarn(
                    "Value for \"fields\" must be an array.",
                    templateArgs = listOf(name),
                    docsLink = "develop/fields-for-view"
                )
            }
        }

        // sqlTableName falls back to the view name, so a view orders with no sql_table_name uses
        // orders. Suggestions are disabled only when suggestions is exactly false.
        val lookmlView = LookmlView(
            name = name,
            fieldMap = fieldMap,
            sqlTableName = (if (viewDef.sqlTableName != null) {
                viewDef.sqlTableName
            } else {
                name
            }),
            isDerivedTable = (viewDef.derivedTable != null),
            fileAndLineNum = viewDef.fileAndLineNum,
            declaredLabel = viewDef.label,
            sets = viewDef.sets?.mapNotNull { entry ->
                val k = entry.key
                // A null set value is dropped, and a single string becomes a one-item list.
                val value = entry.value
                if (value == null) {
                    null
                } else {
                    k to (if (value is List<*>) value as List<String> else listOf(value as String))
                }
            }?.toMap(),
            definitionErrors = viewErrorCollector.toUpstreamErrors(),
            suggestionsDisabled = viewDef.suggestions == false,
            requiredAccessGrants = viewDef.requiredAccessGrants,
        )
        // Stored only after the view is complete, so a view whose build throws is built again on
        // every request.
        memoizedViewMap[name] = lookmlView

        return lookmlView
    }

  fun makeLink(
      rawLink: Map<*, *>,
      errorCollector: LookmlErrorCollector,
      isAction: Boolean = false
  ): LookmlField.Link? {
    var fatallyBroken = false
    val url = rawLink["url"] as? String
    // Reading it forces the lazy regex at most once per model.
    val matcher = urlWhitelistMatcher

    // Only actions check the url; a plain link may have no url or use any scheme.
    if (isAction) {
      if (url == null) {
        errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.ACTIONS_MUST_PROVIDE_URL,
            fileAndLineNumFromParams(rawLink)
        )
        fatallyBroken = true
      } else if (!url.startsWith("https://")) {
        // The checks are chained, so a url that fails the https check is never tested against the
        // allow list.
        errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.ACTIONS_MUST_USE_HTTPS,
            fileAndLineNumFromParams(rawLink)
        )
        fatallyBroken = true
      } else if (matcher != null && !matcher.containsMatchIn(url)) {
        // containsMatchIn accepts a match anywhere in the url, not only one that spans all of it.
        errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.URL_NOT_ALLOWED_FOR_DATA_ACTIONS,
            fileAndLineNumFromParams(rawLink),
            listOf(url)
        )
        fatallyBroken = true
      }
    }
    // A missing user_attributes, or one that is not a list, is treated as empty.
    val rawUserAttributes = rawLink["user_attributes"] as? List<*> ?: emptyList<Any?>()
    val buildingUserAttributes: MutableMap<String, String> = LinkedHashMap()
    for (rawAttrDef in rawUserAttributes) {
      // Entries that are not maps are skipped without an issue
      if (rawAttrDef !is Map<*, *>) continue
      // An entry without user_attribute marks the whole link broken, but the entries after it are
      // still checked.
      val uAttr = rawAttrDef["user_attribute"] as? String
      if (uAttr == null) {
        errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.USER_ATTRIBUTE_PARAM_REQUIRES_USER_ATTRIBUTE,
            fileAndLineNumFromParams(rawAttrDef)
        )
        fatallyBroken = true
        continue
      }
      // The exposed name defaults to the attribute name, so {user_attribute: email} is exposed as
      // email.
      val asName = (rawAttrDef["name"] as? String) ?: uAttr
      // A validator rejection drops only this attribute and does not mark the link broken. The
      // validator is given the collector and the entry's location.
      if (userAttributeValidator != null) {
        val wasValid = userAttributeValidator
            .validateUserAttributeUsage(uAttr, url, errorCollector, fileAndLineNumFromParams(rawAttrDef))
        if (!wasValid) {
          continue
        }
      }
      // The first entry with a given exposed name is kept. Later entries with that name are
      // reported but do not break the link.
      if (buildingUserAttributes.containsKey(asName)) {
        errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.DUPLICATE_USER_ATTRIBUTE_NAME,
            fileAndLineNumFromParams(rawAttrDef),
            listOf(asName)
        )
      } else {
        buildingUserAttributes[asName] = uAttr
      }
    }
    return if (fatallyBroken) {
      null
    } else LookmlField.Link(
        url = url,
        label = localizedStringParam(rawLink["label"]),
        iconUrl = rawLink["icon_url"] as? String,
        formUrl = rawLink["form_url"] as? String,
        isAction = isAction,
        params = (rawLink["params"] as? List<*>)?.mapNotNull {
          if (it is Map<*, *>) {
            val name = it["name"] as? String ?: TODO("bad name error")
            val value = it["value"] as? String ?: TODO("bad value error")
            name to value
          } else
            null
        }?.toMap() ?: emptyMap(),
        userAttributes = buildingUserAttributes,
        form = (rawLink["form"] as? List<*>)?.mapNotNull {
          if (it is Map<*, *>) {
            // A form field with no type is treated as string, and the type is upper-cased before
            // it is matched against FormParamType names.
            val rawType = it["type"] as? String ?: "string"
            val type = try {
              FormParamType.valueOf(rawType.uppercase(Locale.ROOT))
            } catch (e: IllegalArgumentException) {
              TODO("bad form type")
            }
            val name = it["name"] as? String
            // Without a label, the titleized name is used; with neither a label nor a name, the
            // label stays null.
            val label = localizedStringParam(it["label"])
                ?: name?.let { UnLocalizedString(LookmlUtils.lookerTitleize(it), false) }
            val description = localizedStringParam(it["description"])
            val required = it["required"] as? Boolean ?: false
            val default = it["default"] as? String
            // Options keep only map entries with a string name; an option's label may be plain or
            // localized.
            val options: List<Option> = (it["options"] as? List<*>)?.mapNotNull { optionHash ->
              if (optionHash is Map<*, *>) {
                val optionName = optionHash["name"]
                if (optionName is String)
                  Option(optionName, localizedStringParam(optionHash["label"]))
                else
                  null
              } else
                null
            } ?: emptyList()
            FormParam(name, type, description, label, required, default, options)
          } else
            null
        } ?: emptyList()
    )
  }

  // Turns a raw param value into a `LocalizableString`. Strings and other non-map values
  // become unlocalized strings. For a map, the `locale_key` is read from its nested `label`
  // map, or from the map itself when there is no `label`; without a `locale_key` no
  // `LocalizableString` is created.
  fun localizedStringParam(value: Any?): LocalizableString? = when (value) {
    null -> null
    is String -> UnLocalizedString(value,  strictLocalization ?: false)
    is Map<*, *> -> (((value["label"] ?: value) as? Map<*, *>)?.get("locale_key") as? String)?.let {
      // A function that reads the lazy localizer is passed instead of its value. Creating this
      // string therefore does not touch localizer, which itself depends on objectMap and is still
      // being computed during the parse.
      LocalizedString(
          key = it,
          strict = strictLocalization ?: false,
          localizer = { localizer }
      )
    }
    else -> UnLocalizedString(value.toString(), strictLocalization ?: false)
  }

  /**
   * Attaches the issue to the field builder rather than to the view collector.
   */
  private fun unknownParamInField(
      param: Any?, builder: LookmlField.Builder,
      fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
  ) {
    builder.withErrorCollector(UnknownParamInFieldIssue(fileAndLineNumber, param))
  }

    /**
     * Makes a single pass over the top-level YAML. Each map is routed by the first matching
     * keyword in the when below, so a map with both explore and view keys counts only as an
     * explore, and items that are not maps are skipped. Model-level settings are held in locals,
     * and checks that span entries run after the loop, once every datagroup is known.
     */
    private fun computeObjectMap(
        yamlDef: List<Any>,
        modelErrorCollector: com.valdavio.aragonite.interfaces.LookmlErrorCollector,
    ): ObjectMap {
        val explores = mutableMapOf<String, ExploreDef>()
        val exploresExtensionRequired = mutableMapOf<String, YamlEntity>()
        val dashboards = mutableMapOf<String, YamlEntity>()
        val views = mutableMapOf<String, ViewDef>()
        val viewsExtensionRequired = mutableMapOf<String, YamlEntity>()
        val modelLevelEntities = mutableMapOf<String, YamlEntity>()
        val valueFormats = mutableMapOf<String, NamedValueFormat>()
        val datagroups = mutableMapOf<String, DataGroupDef>()
        val accessGrants = mutableMapOf<String, AccessGrantWithYaml>()
        val mapLayers = mutableMapOf<String, MapLayer>()
        val localeDefs = mutableMapOf<String, LocaleDef>()
        val includes = mutableListOf<YamlEntity>()
        val tests = mutableMapOf<String, YamlEntity>()

        var persistForFileAndLineNum: com.valdavio.aragonite.interfaces.LookmlErrorCollector.FileAndLineNumber? =
            null
        var persistForDeclared: String? = null
        var persistWithFileAndLineNum: com.valdavio.aragonite.interfaces.LookmlErrorCollector.FileAndLineNumber? =
            null
        var persistWithDeclared: String? = null
        // Stays empty when no connection keyword is seen.
        var connection = ""
        var label: LocalizableString? = null
        var labelFileAndLineNum: com.valdavio.aragonite.interfaces.LookmlErrorCollector.FileAndLineNumber? =
            null
        var weekStartDayIndex: Int? = null
        var fiscalMonthOffset: Int? = null
        var caseSensitive: Boolean? = null

        for (lookmlDef in yamlDef) {
            if (lookmlDef !is Map<*, *>) {
                continue
            }

            when {
                "explore" in lookmlDef -> {
                    // The name comes from toString, so a numeric explore name such as 123 becomes
                    // "123".
                    val name = lookmlDef["explore"].toString()
                    when {
                        // A typed explore is reported and goes into no map.
                        lookmlDef.containsKey("type") -> {
                            // An explore declared with a `type` is reported as unexpected
                            modelErrorCollector.addIssueFromTemplate(
                                LookmlErrorTemplate.UNEXPECTED_EXPLORE_DEFINITION,
                                Companion.fileAndLineNumFromParams(lookmlDef),
                                listOf(
                                    Companion.fileAndLineNumFromParams(lookmlDef).file
                                )
                            )
                        }
                        // Extension-required explores skip the duplicate check; a later one with
                        // the same name replaces the earlier.
                        lookmlDef[EXTENSION_KEY] == "required" -> {
                            // explore with extension required provision
                            exploresExtensionRequired[name] = YamlEntity(
                                Companion.preTransformAggTables(name, lookmlDef)
                            )
                        }

                        // The first definition is kept and each later duplicate is reported.
                        explores.containsKey(name) -> {
                            modelErrorCollector.addIssueFromTemplate(
                                LookmlErrorTemplate.DUPLICATE_EXPLORE_NAMES,
                                Companion.fileAndLineNumFromParams(lookmlDef),
                                listOf(name)
                            )
                        }

                        else -> {
                            // ExploreDef parses at once, so explore-level persist_for issues are
                            // recorded here, in the definition's own collector.
                            explores[name] = ExploreDef(
                                Companion.preTransformAggTables(name, lookmlDef),
                                name
                            )
                        }
                    }
                }
                "view" in lookmlDef -> {
                    val name = lookmlDef["view"].toString()
                    // Views have no duplicate check; a later view with the same name replaces the
                    // earlier one.
                    if (lookmlDef[EXTENSION_KEY] == "required") {
                        // view with extension required provision
                        viewsExtensionRequired[name] = YamlEntity(lookmlDef)
                    } else {
                        val parsedLookml = ViewDef(lookmlDef)
                        views[name] = parsedLookml
                    }
                }

                "datagroup" in lookmlDef -> {
                    // The cast throws for a name that is not a string. DataGroupDef records its
                    // own issues in the model collector.
                    val name = lookmlDef["datagroup"] as String
                    val parsedLookml = DataGroupDef(this.name, lookmlDef, modelErrorCollector)
                    datagroups[name] = parsedLookml
                }

                // Only the last persist_for entry counts. Its raw text and location are kept for
                // the conversion after the loop.
                PERSIST_FOR_KEY in lookmlDef -> {
                    persistForDeclared = lookmlDef[PERSIST_FOR_KEY] as? String
                    persistForFileAndLineNum = Companion.fileAndLineNumFromParams(lookmlDef)
                    modelLevelEntities[PERSIST_FOR_KEY] = YamlEntity(lookmlDef)
                }

                PERSIST_WITH_KEY in lookmlDef -> {
                    persistWithDeclared = lookmlDef[PERSIST_WITH_KEY] as? String
                    persistWithFileAndLineNum = Companion.fileAndLineNumFromParams(lookmlDef)
                    modelLevelEntities[PERSIST_WITH_KEY] = YamlEntity(lookmlDef)
                }

                // A value that is not a string gives an empty connection.
                CONNECTION_KEY in lookmlDef -> {
                    connection = lookmlDef[CONNECTION_KEY] as? String ?: ""
                    modelLevelEntities[CONNECTION_KEY] = YamlEntity(lookmlDef)
                }

                "dashboard" in lookmlDef -> {
                    // A dashboard is kept only when its name is a string.
                    val name = lookmlDef["dashboard"] as? String
                    name?.let { dashboards[it] = YamlEntity(lookmlDef) }
                }

                "access_grant" in lookmlDef -> {
                    // A missing user_attribute becomes an empty string, and allowed values are
                    // stringified, so a YAML true becomes "true".
                    val name = lookmlDef["access_grant"] as String
                    val allowedValues =
                        lookmlDef["allowed_values"] as? List<*> ?: emptyList<String>()
                    val userAttributeName = lookmlDef["user_attribute"] as? String ?: ""
                    val parsedLookml = AccessGrantWithYaml(
                        lookmlDef,
                        name,
                        userAttributeName,
                        allowedValues.map { it.toString() },
                        Companion.fileAndLineNumFromParams(lookmlDef)
                    )
                    accessGrants[name] = parsedLookml
                }

                "symmetric_aggregates" in lookmlDef -> {
                    // Accepted at model level but otherwise ignored
                }

                "locale_def" in lookmlDef -> {
                    // locale_def must be a map with a string locale, or the casts throw; a
                    // repeated locale replaces the earlier one.
                    val localeInfo = lookmlDef["locale_def"] as Map<*, *>
                    val locale = localeInfo["locale"] as String
                    localeDefs[locale] = LocaleDef(localeInfo)
                }

                // Explore, view and the other keywords are checked first, so only a map with none
                // of them sets the model label.
                LABEL_KEY in lookmlDef -> {
                    label = localizedStringParam(lookmlDef[LABEL_KEY])
                    labelFileAndLineNum = Companion.fileAndLineNumFromParams(lookmlDef)
                    modelLevelEntities[LABEL_KEY] = YamlEntity(lookmlDef)
                }

                // Invalid entries are reported by makeNamedValueFormat and skipped; a repeated
                // name replaces the earlier format.
                VALUE_FORMATS_KEY in lookmlDef -> {
                    (lookmlDef[VALUE_FORMATS_KEY] as? List<*>)?.forEach { value ->
                        if (value is Map<*, *>) {
                            Companion.makeNamedValueFormat(value, modelErrorCollector)?.let {
                                valueFormats[it.name] = it
                            }
                        }
                    }
                    modelLevelEntities[VALUE_FORMATS_KEY] = YamlEntity(lookmlDef)
                }

                // Matching ignores case. An unknown day is ignored with no issue and leaves the
                // previous value in place.
                WEEK_START_DAY_KEY in lookmlDef -> {
                    val weekStartDay =
                        (lookmlDef[WEEK_START_DAY_KEY] as? String)?.lowercase(Locale.ROOT)
                    if (weekStartDay != null) {
                        if (LookmlFieldType.DAYS_OF_WEEK_INDEXES.containsKey(weekStartDay)) {
                            weekStartDayIndex = LookmlFieldType.DAYS_OF_WEEK_INDEXES.getValue(weekStartDay)
                        }
                    }
                    modelLevelEntities[WEEK_START_DAY_KEY] = YamlEntity(lookmlDef)
                }

                "include" in lookmlDef -> {
                    includes.add(YamlEntity(lookmlDef))
                }

                // Parsed through toString, so 3 and "3" both give 3, while "three" gives null with
                // no issue.
                FISCAL_MONTH_OFFSET_KEY in lookmlDef -> {
                    fiscalMonthOffset = lookmlDef[FISCAL_MONTH_OFFSET_KEY].toString().toIntOrNull()
                    modelLevelEntities[FISCAL_MONTH_OFFSET_KEY] = YamlEntity(lookmlDef)
                }

                // A value that is not a Boolean becomes null and skips the dialect check.
                CASE_SENSITIVE_KEY in lookmlDef -> {
                    caseSensitive = lookmlDef[CASE_SENSITIVE_KEY] as? Boolean
                    modelLevelEntities[CASE_SENSITIVE_KEY] = YamlEntity(lookmlDef)

                    // check if dialect supports `case_sensitive` param
                    if (caseSensitive != null && !htDialect.supportsCaseSensitive()) {
                        modelErrorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_CASE_SENSITIVE,
                            Companion.fileAndLineNumFromParams(lookmlDef),
                            listOf(htDialect.label)
                        )
                    }
                }

                "test" in lookmlDef -> {
                    (lookmlDef["test"] as? String)?.let {
                        // The first test with a given name is kept, and later duplicates are
                        // reported.
                        if (tests.containsKey(it)) {
                            modelErrorCollector.addIssueFromTemplate(
                                LookmlErrorTemplate.DUPLICATE_LOOKML_TEST_DECLARATION,
                                Companion.fileAndLineNumFromParams(lookmlDef),
                                listOf(it)
                            )
                        } else {
                            tests[it] = YamlEntity(lookmlDef)
                        }
                    }
                }
                MAP_LAYER_KEY in lookmlDef -> {
                    (lookmlDef[MAP_LAYER_KEY] as? List<*>)?.forEach { value ->
                        if (value is Map<*, *>){
                            // A map_layers list with at least one map item needs a provider, or
                            // the parse throws AssertionError. Layers the provider returns null
                            // for are skipped.
                            if (mapLayerProvider == null) {
                                throw AssertionError("Should provide a mapLayerProvider to use map_layer")
                            }
                            mapLayerProvider.fromRawDefinition(value, modelErrorCollector)?.let { layer ->
                                mapLayers[layer.name] = layer
                            }
                        }
                    }
                    modelLevelEntities[MAP_LAYER_KEY] = YamlEntity(lookmlDef)
                }

                else -> {
                    // Annotation keys are left out when choosing the message. Exactly one string
                    // key gives UNKNOWN_SINGLE_KEYWORD naming it, so {colour: red} plus
                    // annotations names colour; anything else gives the generic issue.
                    val unknownParams =
                        lookmlDef.filterKeys { !Companion.isInternalParam(it as? String) }

                    val fileAndLineNum = Companion.fileAndLineNumFromParams(lookmlDef)
                    if (unknownParams.size == 1 && unknownParams.keys.first() is String) {
                        val key = unknownParams.keys.first() as String
                        modelErrorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.UNKNOWN_SINGLE_KEYWORD,
                            fileAndLineNum,
                            listOf(key)
                        )
                    } else {
                        modelErrorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.UNKNOWN_KEYWORD,
                            fileAndLineNum
                        )
                    }
                }
            }
        }

        // Conversion runs only when a persist_for entry was seen. A value that is not a string
        // leaves the declared text null, and lookmlDuration then returns null with no issue.
        val persistForSeconds = persistForFileAndLineNum?.let {
            Companion.lookmlDuration(persistForDeclared, modelErrorCollector, it)
        }
        var persistForResult = persistForSeconds

        // Declaring both keeps persist_with and drops persist_for, with a warning at persist_for's
        // location. A persist_for that is not a string leaves the declared text null and does not
        // trigger this.
        if (persistForDeclared != null && persistWithDeclared != null) {
            modelErrorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.PERSIST_WITH_AND_PERSIST_FOR_MODEL_WARNING,
                persistForFileAndLineNum
            )
            persistForResult = null
        }

        // A persist_with naming an undefined datagroup is reported with the model name.
        if (persistWithDeclared != null && persistWithDeclared !in datagroups) {
            modelErrorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.PERSIST_WITH_UNKNOWN_DATAGROUP,
                persistWithFileAndLineNum,
                listOf(persistWithDeclared, this.name)
            )
        }

        // Built-ins are added after the loop, so a model layer with a built-in's name is replaced
        // by the built-in.
        mapLayerProvider?.let { mapLayers.putAll(it.builtIns().associateBy { it.name }) }

        // In strict mode, a missing or unlocalized model label is reported at the label's line, or
        // else at the first YAML entry. An empty definition list skips the check.
        if (strictLocalization == true) {
            if (label == null || label?.localized == false) {
                if (yamlDef.isNotEmpty()) {
                    labelFileAndLineNum = labelFileAndLineNum
                        ?: Companion.fileAndLineNumFromParams(yamlDef.first() as Map<*, *>)

                    modelErrorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.MODEL_LABEL_NOT_LOCALIZED_IN_STRICT,
                        labelFileAndLineNum,
                        listOf(name)
                    )
                }
            }
        }

        // The arguments are positional and must follow ObjectMap's parameter order:
        // weekStartDayIndex fills weekStartOffset, and persistForResult fills persistFor.
        return ObjectMap(
            explores,
            views,
            datagroups,
            accessGrants,
            connection,
            mapLayers,
            dashboards,
            valueFormats,
            localeDefs,
            tests,
            fiscalMonthOffset,
            weekStartDayIndex,
            caseSensitive,
            label,
            persistWithDeclared,
            persistForResult,
            includes,
            modelLevelEntities,
            exploresExtensionRequired,
            viewsExtensionRequired
        )
    }

  // Wrap a yaml params map to track which params were read, so unread ones can be reported
  class ParamsChecker(
    private val wrappedParams: Map<*, *>,
    private val ignoreSet: Set<String> = emptySet(),
  ) : Map<Any?, Any?> by (wrappedParams as Map<Any?, Any?>) {
    /**
     * Only reads through get are recorded. containsKey, keys and iteration go to the wrapped map
     * and mark nothing, and non-string keys are never marked.
     */
    private val checkedSet: MutableSet<String> = mutableSetOf()

    override fun get(key: Any?): Any? {
      if (key is String) {
        checkedSet.add(key)
      }
      return wrappedParams[key]
    }

    /**
     * Reports every key never read through get, skipping ignoreSet and the annotation keys. Each
     * issue is placed at the map's location and takes the key followed by extraErrorParams. It
     * must run after the reads, because a call made earlier reports every key.
     */
    fun checkParamsWithError(
      errorCollector: LookmlErrorCollector,
      errorTemplate: LookmlErrorTemplate,
      extraErrorParams: List<String> = emptyList(),
    ) {
      for (key in wrappedParams.keys) {
        // A non-string key casts to null, which is in neither set, so it is reported by its
        // toString.
        if (key as? String in checkedSet) continue
        if (key as? String in ignoreSet) continue
        if (isInternalParam(key as? String)) continue
        errorCollector.addIssueFromTemplate(
          errorTemplate,
          fileAndLineNumFromParams(wrappedParams),
          listOf(key.toString()) + extraErrorParams,
        )
      }
    }

    /**
     * The definition kind is passed to UNKNOWN_PARAMETER_IN, for example "join" or "datagroup
     * definition".
     */
    fun checkParams(errorCollector: LookmlErrorCollector, inDefinition: String) {
      checkParamsWithError(
        errorCollector,
        LookmlErrorTemplate.UNKNOWN_PARAMETER_IN,
        listOf(inDefinition),
      )
    }
  }

    // Reads an explore's YAML definition and exposes its settings as properties.
    inner class ExploreDef(
        yamlDef: Map<*, *>,
        exploreName: String
    ) : YamlEntity(yamlDef), ExploreProperties {

        /**
         * Holds issues found while parsing, such as persist_for problems; explore copies them into
         * each build's collector.
         */
        val errorCollector = LookmlErrorCollectorImpl(exploreName = exploreName)
        /**
         * Every property below reads through this wrapper, which lets explore report only the keys
         * this class never reads.
         */
        val yamlDefWrapped = ParamsChecker(yamlDef)
        override val sqlTableName: String? = yamlDefWrapped["sql_table_name"] as? String
        /**
         * Aggregate tables keyed by their aggregate_table name, which must be a string or the cast
         * throws; a repeated name keeps the last table.
         */
        val aggregateTableDefs: Map<String, Map<String, Any?>> =
            (yamlDefWrapped["aggregate_tables"] as? List<Map<String, Any?>>)
                ?.map { (it["aggregate_table"] as String) to it }
                ?.toMap()
                ?: emptyMap()
        val fields: Any? = yamlDefWrapped["fields"]
        override val sqlPreamble: String? = yamlDefWrapped["sql_preamble"] as? String
        private val from: String? = yamlDefWrapped["from"] as? String
        val view: String? = yamlDefWrapped["view"] as? String
        /**
         * toString turns an explore name that is not a string into its text form.
         */
        val name: String = yamlDefWrapped["explore"].toString()
        val symmetricAggregates: Boolean? =
            yamlDefWrapped["symmetric_aggregates"] as? Boolean
        /**
         * from wins over view, which wins over the explore name; for example explore: buyers with
         * view: users gives users.
         */
        override val viewName: String = (from ?: view ?: name)

        override val cancelGroupingFields: Set<String> =
            (yamlDefWrapped["cancel_grouping_fields"] as? List<String>)?.toSet()
                ?: emptySet()
        override val tags: List<String> = (yamlDefWrapped["tags"] as? List<*>)
            ?.map { it.toString() }
            ?: emptyList()
        override val sqlAlwaysWhere: String? = yamlDefWrapped["sql_always_where"] as? String
        override val sqlAlwaysHaving: String? = yamlDefWrapped["sql_always_having"] as? String
        override val alwaysJoin: List<String> =
            (yamlDefWrapped["always_join"] as? List<String>)
                ?: emptyList()
        /**
         * Annotation keys are dropped and values are stringified.
         */
        override val alwaysFilter: Map<String, String>? =
            (yamlDefWrapped["always_filter"] as? Map<String, Any?>)
                ?.filterKeys { !isInternalParam(it) }
                ?.mapValues { it.value.toString() }
        override val caseSensitive: Boolean? = yamlDefWrapped["case_sensitive"] as? Boolean

        override val persistWith: String? = yamlDefWrapped["persist_with"] as? String

        val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber =
            fileAndLineNumFromParams(yamlDefWrapped)

        /**
         * unless becomes a list of field names; every other key that is not an annotation becomes
         * a filter with a stringified value.
         */
        override val conditionallyFilter: ExploreProperties.ConditionallyFilter? =
            (yamlDefWrapped["conditionally_filter"] as? Map<String, Any?>)
                ?.filterKeys { !isInternalParam(it) }
                ?.let { raw ->
                    ExploreProperties.ConditionallyFilter(
                        filterMap = raw.minus("unless").mapValues { it.value.toString() },
                        unlessFields = (raw["unless"] as? List<*>)?.map { it.toString() }
                            ?: emptyList()
                    )
                }

        /**
         * Field names are qualified with the explore name, and each item must carry line
         * annotations or fileAndLineNumFromParams throws.
         */
        override val accessFilters: List<Explore.AccessFilter> =
            ((yamlDefWrapped["access_filters"] as? List<Map<String, Any?>>) ?: emptyList())
                .map { item: Map<String, Any?> ->
                    val field = item["field"] as String?
                    Explore.AccessFilter(
                        field = field?.let {
                            LookmlExplore.qualifiedName(
                                it,
                                exploreName
                            )
                        },
                        userAttributeName = item["user_attribute"] as String?,
                        fileAndLineNumber = fileAndLineNumFromParams(item)
                    )
                }

        override val persistFor: Int?

        init {
            // Declaring both records a warning, but persistFor is still computed from persist_for,
            // unlike the model level, where it is dropped.
            val persistForRaw = yamlDefWrapped["persist_for"] as? String
            if (persistForRaw != null && persistWith != null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.PERSIST_WITH_AND_PERSIST_FOR_EXPLORE_WARNING,
                    fileAndLineNum
                )
            }
            persistFor =
                lookmlDuration(
                    persistForRaw,
                    errorCollector,
                    fileAndLineNum
                )
        }

        /**
         * Entries that are not maps are dropped, and a missing joins key gives an empty list.
         */
        val joins: List<Map<*, *>> =
            (yamlDefWrapped["joins"] as? List<*>)
                ?.mapNotNull { it as? Map<*, *> }
                ?: emptyList()

        /**
         * Entries that are not maps are dropped, and a missing queries key gives an empty list.
         */
        val lookmlQueries: List<Map<*, *>> =
            (yamlDefWrapped["queries"] as? List<*>)
                ?.mapNotNull { it as? Map<*, *> }
                ?: emptyList()

        override val requiredAccessGrants: List<String>? =
            yamlDefWrapped["required_access_grants"] as? List<String>

        /**
         * Falls back to the titleized explore name.
         */
        override val label: LocalizableString =
            localizedStringParam(yamlDefWrapped["label"])
                ?: LookmlField.titleizeWithLocalizability(exploreName)

        override val viewLabel: LocalizableString? =
            localizedStringParam(yamlDefWrapped["view_label"])

        override val description: LocalizableString? =
            localizedStringParam(yamlDefWrapped["description"])

        override val groupLabel: LocalizableString? =
            localizedStringParam(yamlDefWrapped["group_label"])

        /**
         * Only a real Boolean true hides the explore.
         */
        override val hidden: Boolean =
            yamlDefWrapped["hidden"] as? Boolean ?: false
    }

    /** Exposes the raw YAML map an entity was built from. */
    interface HasYaml {
        val yamlDef: Map<*, *>
    }

/**
 * Parses one view map eagerly. view is in the ignore set because its name is read from the raw map
 * rather than through get. The label accepts only plain strings, so a localized map under label or
 * view_label is ignored.
 */
inner class ViewDef(yamlDef: Map<*, *>) : YamlEntity(yamlDef) {
    val yamlDefWrapped = ParamsChecker(yamlDef, setOf("view"))

    val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber =
            Companion.fileAndLineNumFromParams(yamlDefWrapped)

    val fields: List<Map<*, *>> =
            (yamlDefWrapped["fields"] as? List<*>)?.mapNotNull { it as? Map<*, *> }
                    ?: listOf()

    // Falls back to view_label when no label is given.
    val label: LocalizableString? =
            localizedStringParam(
                    yamlDefWrapped["label"] as? String ?: yamlDefWrapped["view_label"] as? String
            )

    val sqlTableName: String? = yamlDefWrapped["sql_table_name"] as? String

    val derivedTable: Map<String, Any?>? =
            yamlDefWrapped["derived_table"] as? Map<String, Any?>

    /**
     * Annotation keys are dropped from the sets map.
     */
    val sets: Map<String, Any>? =
            (yamlDefWrapped["sets"] as? Map<String, Any>)
                    ?.filterKeys { !Companion.isInternalParam(it) }

    val drillFields: List<String>? = yamlDefWrapped["drill_fields"] as? List<String>

    /**
     * Null unless suggestions is a real Boolean.
     */
    val suggestions: Boolean? = yamlDefWrapped["suggestions"] as? Boolean

    val requiredAccessGrants: List<String>? =
            yamlDefWrapped["required_access_grants"] as? List<String>
}

/**
 * Parses a datagroup eagerly and reports into the model collector. At least one of sql_trigger and
 * max_cache_age must yield a value, and keys left unread are reported after all reads.
 */
inner class DataGroupDef(
        modelName: String,
        yamlDef: Map<*, *>,
        modelErrorCollector: LookmlErrorCollector
) : YamlEntity(yamlDef), DataGroup {
    override val name: String
    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber

    override val modelName: String = modelName

    override val label: LocalizableString?
    override val description: LocalizableString?

    override val maxCacheAge: Int?
    override val sqlTrigger: String?

    init {
        val paramsChecker = ParamsChecker(yamlDef)
        // The cast throws when sql_trigger is present but not a string; max_cache_age below
        // behaves the same way.
        sqlTrigger = paramsChecker["sql_trigger"] as String?
        fileAndLineNum = Companion.fileAndLineNumFromParams(yamlDef)
        // A malformed max_cache_age records its own issue and becomes null, so without sql_trigger
        // it also triggers the trigger-or-cache issue.
        maxCacheAge =
                Companion.lookmlDuration(
                        paramsChecker["max_cache_age"] as String?,
                        modelErrorCollector,
                        fileAndLineNum
                )
        name = paramsChecker["datagroup"] as String
        label = localizedStringParam(paramsChecker["label"])
        description = localizedStringParam(paramsChecker["description"])

        if (sqlTrigger == null && maxCacheAge == null) {
            modelErrorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DATAGROUP_MUST_HAVE_TRIGGER_OR_MAX_CACHE,
                    fileAndLineNum
            )
        }

        // Runs last, so every key read above counts as known.
        paramsChecker.checkParams(modelErrorCollector, "datagroup definition")
    }
}

class LocaleDef(yamlDef: Map<*, *>) : YamlEntity(yamlDef) {
    /**
     * contents must be a map, or the cast throws.
     */
    val contents: Map<*, *> = yamlDef["contents"] as Map<*, *>

    /**
     * Returns null for a missing key or a value that is not a string.
     */
    operator fun get(key: String): String? = contents[key] as? String
}

/**
 * Keeps the raw map beside the parsed grant, so allEntitiesByType can return it.
 */
class AccessGrantWithYaml(
        override val yamlDef: Map<*, *>,
        name: String,
        userAttributeName: String,
        allowedValuesList: List<String>,
        fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
) :
        AccessGrantImpl(name, userAttributeName, allowedValuesList, fileAndLineNumber),
        HasYaml

/**
 * Holds computeObjectMap's results. It is constructed positionally, so the parameter order must
 * match that call.
 */
class ObjectMap(
        val exploreDefs: Map<String, ExploreDef>,
        val viewDefs: Map<String, ViewDef>,
        val dataGroupDefs: Map<String, DataGroupDef>,
        val accessGrants: Map<String, AccessGrantWithYaml>,
        val connection: String,
        val mapLayers: Map<String, MapLayer>,
        val dashboardsRaw: Map<String, YamlEntity>,
        val valueFormats: Map<String, NamedValueFormat>,
        val localeDefs: Map<String, LocaleDef>,
        val tests: Map<String, YamlEntity>,
        val fiscalMonthOffset: Int?,
        val weekStartOffset: Int?,
        val caseSensitive: Boolean?,
        val label: LocalizableString?,
        val persistWith: String?,
        val persistFor: Int?,
        val includes: List<YamlEntity>,
        val modelLevelEntities: Map<String, YamlEntity>,
        val exploreExtensionRequired: Map<String, YamlEntity>,
        val viewExtensionRequired: Map<String, YamlEntity>
) {
        /** The raw YAML definitions of the entities, grouped by entity type. */
        fun allEntitiesByType(): Map<String, Map<String, Map<*, *>>> {
            // Inner maps are keyed by entity name, except model, which is keyed by setting
            // keyword, and connection, which maps the connection string to the map that declared
            // it. Value formats, map layers, tests, dashboards and includes are not included.
            return mapOf(
                "explore" to exploreDefs.mapValues { it.value.yamlDef },
                "explore_extension_required" to exploreExtensionRequired.mapValues { it.value.yamlDef },
                "view" to viewDefs.mapValues { it.value.yamlDef },
                "view_extension_required" to viewExtensionRequired.mapValues { it.value.yamlDef },
                "datagroup" to dataGroupDefs.mapValues { it.value.yamlDef },
                "model" to modelLevelEntities.mapValues { it.value.yamlDef },
                "connection" to (modelLevelEntities["connection"]?.let { mapOf(connection to it.yamlDef) } ?: emptyMap()),
                "locale_mapping" to localeDefs.mapValues { it.value.yamlDef },
                "access_grant" to accessGrants.mapValues { it.value.yamlDef },
                )
        }
}

    // Read-only map view over a YAML definition
    open class YamlEntity(override val yamlDef: Map<*, *>) :
        HasYaml, Map<Any?, Any?> by (yamlDef as Map<Any?, Any?>)
}
