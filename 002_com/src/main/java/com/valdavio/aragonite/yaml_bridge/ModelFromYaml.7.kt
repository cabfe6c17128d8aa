package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.interfaces.Settings
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlView
import com.valdavio.aragonite.model.NamedValueFormat
import com.valdavio.dialects.HTDialect
import java.util.concurrent.ConcurrentHashMap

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
  private val modelErrorCollector: LookmlErrorCollector = LookmlErrorCollectorImpl()

  init {
    if (upstreamErrors != null) {
      // Upstream errors are merged at construction, so they sit in the collector before any model
      // errors.
      modelErrorCollector.mergeUpstreamErrors(upstreamErrors)
    }
  }

  /** YamlLocalizer to translate labels in the model, else null. */
  private val localizer: YamlLocalizer?
        by lazy {
          // Only an explicit true enables localization; null and false both give no localizer.
          // Building one forces objectMap.
          if (localized == true) YamlLocalizer(strictLocalization, defaultLocale, objectMap.localeDefs)
          else null
        }

  private val sizeHeuristic: Long by lazy {
    // Scales the raw estimate, e.g. a nested size of 1000 gives 2250.
    val fudgeFactor = 2.25
    (computeNestedSizeHeuristic(yamlDef) * fudgeFactor).toLong()
  }

  /**
   * A null localized flag is treated as false.
   */
  private val projectLocalized = localized ?: false

  /**
   * Concurrent maps let views and explores be memoized from several threads; they cannot hold null
   * values.
   */
  private val memoizedViewMap: MutableMap<String, LookmlView> = ConcurrentHashMap()
  private val memoizedExploreMap: MutableMap<String, LookmlExplore> = ConcurrentHashMap()

  private val valueFormatMap: Map<String, NamedValueFormat> by lazy {
    // With map plus, the right side wins, so a built-in replaces a project value format of the
    // same name.
    objectMap.valueFormats + NamedValueFormat.builtIns
  }

  private val urlWhitelistMatcher: Regex? by lazy {
    settings.actionUrlWhitelist?.let {
      // Entries are joined as alternatives, so a URL matching any one entry matches the whole
      // pattern.
      Regex(it.joinToString("|") { t -> Regex.escape(t).replace("\\*", """.*""") })
    }
  }

  val objectMap: ObjectMap by lazy {
    // Built on first access; problems found while building it go to the model's error collector.
    computeObjectMap(yamlDef, modelErrorCollector)
  }

  // Wrap a yaml params map to track which params were read, so unread ones can be reported
  class ParamsChecker(
    private val wrappedParams: Map<Any, Any?>,
    private val ignoreSet: Set<String> = emptySet(),
  ) : Map<Any, Any?> by wrappedParams {
    private val checkedSet: MutableSet<String> = mutableSetOf()

    /**
     * Only reads through get() or [] count as checked; containsKey, entries and other delegated
     * calls leave a param reported as unread.
     */
    override fun get(key: Any): Any? {
      if (key is String) {
        checkedSet.add(key)
      }
      return wrappedParams[key]
    }

    fun checkParamsWithError(
      errorCollector: LookmlErrorCollector,
      errorTemplate: LookmlErrorTemplate,
      extraErrorParams: List<String> = emptyList(),
    ) {
      for (key in wrappedParams.keys) {
        // Non-String keys never match the checked or ignore sets, so only the internal-param check
        // can skip them.
        if (key as? String in checkedSet) continue
        if (key as? String in ignoreSet) continue
        if ((key as? String).isInternalParam()) continue
        // One issue per unread key, with the key name first and the extra params after it.
        errorCollector.addIssueFromTemplate(
          errorTemplate,
          wrappedParams.fileAndLineNumFromParams(),
          listOf(key.toString()) + extraErrorParams,
        )
      }
    }

    fun checkParams(errorCollector: LookmlErrorCollector, inDefinition: String) {
      checkParamsWithError(
        errorCollector,
        LookmlErrorTemplate.UNKNOWN_PARAMETER_IN,
        listOf(inDefinition),
      )
    }
  }

  inner class ExploreDef(
    val errorCollector: LookmlErrorCollectorImpl,
    val yamlDefWrapped: ParamsChecker,
    override val sqlTableName: String?,
    val aggregateTableDefs: Map<String, Map<String, Any?>>,
    val fields: Any?,
    override val sqlPreamble: String?,
    val from: String?,
    val view: String?,
    val name: String,
    val symmetricAggregates: Boolean?,
    override val viewName: String,
    override val cancelGroupingFields: Set<String>,
    override val tags: List<String>,
    override val sqlAlwaysWhere: String?,
    override val sqlAlwaysHaving: String?,
    override val alwaysJoin: List<String>,
    override val alwaysFilter: Map<String, String>?,
    override val caseSensitive: Boolean?,
    private val conditionallyFilter: ExploreProperties.ConditionallyFilter?,
    private val accessFilters: List<Explore.AccessFilter>,
    private val persistWith: String?,
    private val persistFor: Int?,
    private val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
    private val joins: List<Map<*, *>>,
    private val lookmlQueries: List<Map<*, *>>,
    private val requiredAccessGrants: List<String>?,
    private val label: LocalizableString,
    private val viewLabel: LocalizableString?,
    private val description: LocalizableString?,
    private val groupLabel: LocalizableString?,
    private val hidden: Boolean,
  ) : YamlEntity(), ExploreProperties {
  }
}
