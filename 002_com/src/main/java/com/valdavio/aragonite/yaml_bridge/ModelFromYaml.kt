package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.AccessGrant
import com.valdavio.aragonite.interfaces.DataGroup
import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.Localizer
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.interfaces.Settings
import com.valdavio.aragonite.interfaces.Table
import com.valdavio.aragonite.interfaces.TableWithErrors
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlView
import com.valdavio.aragonite.model.UnLocalizedString
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlUtils
import java.util.stream.Collectors

class ModelFromYaml(
    private val modelErrorCollector: LookmlErrorCollector,
    localizerDelegate: Lazy<Localizer?>,
    sizeHeuristicDelegate: Lazy<Long>,
    override val projectLocalized: Boolean,
    private val memoizedViewMap: Map<String, LookmlView>,
    private val memoizedExploreMap: Map<String, LookmlExplore>,
    valueFormatMapDelegate: Lazy<Map<String, NumberFormat>>,
    urlWhitelistMatcherDelegate: Lazy<Matcher>,
    modelMapDelegate: Lazy<ObjectMap>,
    private val yamlDef: List<Any>,
    private val htDialect: HTDialect,
    private val settings: Settings,
    private val dbTimezone: String?,
    private val queryTimezone: String?,
    private val derivedTableMaker: DerivedTable.DerivedTableMaker?,
    override val name: String,
    private val isDevMode: Boolean,
    private val tierComputer: Model.TierComputer?,
    private val userAttributeValidator: Model.UserAttributeValidator?,
    private val defaultLocale: String?,
    private val strictLocalization: Boolean?,
    private val localized: Boolean?,
    private val mapLayerProvider: MapLayer.MapLayerProvider,
    private val nameForLabel: String,
) : Model {

    companion object {

        private val WS_REGEX = "\\s+".toRegex()

        private val PLURAL_REGEX = "s$".toRegex()

        /**
         * Seconds per unit, e.g. "hour" is 3600 seconds.
         */
        private val UNIT_SIZE = mapOf("hour" to 3_600, "minute" to 60, "second" to 1)

        private const val DISABLED_DURATION = "disabled"
    }

    val objectMap: ObjectMap by modelMapDelegate

    val persistFor: Int?
        get() = objectMap.persistFor

    val persistWithDatagroup: DataGroup?
        get() =
            objectMap.persistWith?.let { datagroup(it) }

    override val valueFormatMap: Map<String, NumberFormat> by valueFormatMapDelegate

    /**
     * With no label set, the label falls back to nameForLabel in title form.
     */
    override val label: LocalizableString
        get() = objectMap.label ?: UnLocalizedString(LookmlUtils.lookerTitleize(nameForLabel), false)

    override val connectionName: String
        get() = objectMap.connection

    /**
     * A missing offset defaults to 0.
     */
    override val fiscalMonthOffset: Int
        get() = objectMap.fiscalMonthOffset ?: 0

    override val weekStartOffset: Int
        get() = objectMap.weekStartOffset ?: 0

    override val caseSensitive: Boolean?
        get() = objectMap.caseSensitive

    override fun modelDefinitionErrors(): LookmlErrorCollector.UpstreamLookmlErrors {
        val unused = objectMap // loads the model so its definition errors are collected
        return modelErrorCollector.toUpstreamErrors()
    }

    override fun hasView(viewName: String): Boolean = objectMap.viewDefs.containsKey(viewName)

    override fun datagroup(datagroupName: String): DataGroup? =
        objectMap.dataGroupDefs[datagroupName]

    override fun accessGrant(accessGrantName: String): AccessGrant? =
        objectMap.accessGrants[accessGrantName]

    override fun isAccessible(
        accessGrantNames: Collection<String>,
        userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>
    ): Boolean =
        accessGrantNames.all { agn ->
            accessGrant(agn)?.isAccessAllowed(userAttributeMap) == true
        }

    override val localizer: Localizer? by localizerDelegate

    override fun validate(internalParams: QueryInternalParameters): List<LookmlErrorCollector.LookmlError> {
        val validatingErrorCollector = LookmlErrorCollectorImpl()
        for ((_, value) in objectMap.accessGrants) {
            value.validate(validatingErrorCollector, internalParams)
        }
        // Explores are validated in parallel, each with its own result. Their errors are merged
        // afterwards on this thread, in the order of the definition list.
        val exploreValidationErrors = objectMap.exploreDefs.toList().parallelStream()
            .map { explore(it.first, true).validate(internalParams) }
            .collect(Collectors.toList())
        for (x in exploreValidationErrors) {
            validatingErrorCollector.mergeUpstreamErrors(x)
        }

        // Model definition errors are merged after the access grant and explore errors, so they
        // come last in the returned list.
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
        // A derived table maker must be supplied. Without one this throws AssertionError before
        // any definition is read.
        if (derivedTableMaker == null) throw AssertionError("must provide way to make a derived table")

        val dtDef: Map<String, Any?> =
            when {
                // The aggregate table name is the text after the last "::", e.g. "orders::daily"
                // selects "daily". getValue throws if the explore or that aggregate table is not
                // defined.
                viewName.contains("::") ->
                    objectMap.exploreDefs.getValue(explore.name).aggregateTableDefs.getValue(viewName.split("::").last())
                else -> {
                    val viewDef = objectMap.viewDefs[viewName]
                    if (viewDef == null) {
                        TODO("missing view for dt")
                    } else
                        if (viewDef.derivedTable == null) {
                            // A view without a derived table is wrapped and returned at once. It
                            // skips the file and line lookup and the error collection below.
                            val view = getView(viewName)!!
                            return makeAnonymousTable(view)
                        }
                        else viewDef.derivedTable
                }
            }

        // The definition must carry "__FILE" and "__LINE_NUM", or getValue throws. The line number
        // goes through toString() so that either a number or a numeric string is accepted.
        val fileAndLineNum =
            LookmlErrorCollector.FileAndLineNumber(
                dtDef.getValue("__FILE") as String,
                dtDef.getValue("__LINE_NUM").toString().toInt()
            )
        val errorCollector = LookmlErrorCollectorImpl(fileAndLineNum, explore.name)
        // Only tables that are DerivedTable instances are passed to the maker.
        val alreadyMadeDts = alreadyMade.filterValues { it is DerivedTable }
        val dt = derivedTableMaker.makeDerivedTableFromRawDefinition(
            viewName,
            dtDef,
            explore,
            errorCollector,
            liquidHandler,
            queryParams,
            internalParameters,
            alreadyMadeDts
        )

        // A null table with no errors gives null. A null table with errors gives a broken table,
        // so the errors stay attached to the view's name and location.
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

    private fun makeBrokenTable(
        viewName: String,
        errorCollector: LookmlErrorCollectorImpl,
        fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
    ): TableWithErrors {
        return object : TableWithErrors {
            /**
             * The errors are read from the collector on each access, so errors added to it later
             * also appear.
             */
            override val errors: LookmlErrorCollector.UpstreamLookmlErrors
                get() = errorCollector.toUpstreamErrors()

            override val name: String
                get() = viewName

            override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber
                get() = fileAndLineNumber
        }
    }

    /**
     * Wraps a view that has no derived table as a plain Table.
     */
    private fun makeAnonymousTable(view: LookmlView): Table {
        return object : Table by view {}
    }

    fun singleViewExplore(viewName: String, devMode: Boolean): Explore? =
        getView(viewName)
            ?.let { viewForBase ->
                val fileAndLineYaml = mapOf(
                    "__FILE" to viewForBase.fileAndLineNum.file,
                    "__LINE_NUM" to viewForBase.fileAndLineNum.lineNum,
                )
                val plainProps = ExploreDef(fileAndLineYaml, viewName)
                LookmlExplore(
                    viewName,
                    devMode,
                    this,
                    viewForBase,
                    definitionErrors = viewForBase.definitionErrors,
                    fileAndLineNum = viewForBase.fileAndLineNum,
                    plainProps = plainProps,
                )
            }

    private val urlWhitelistMatcher: Matcher by urlWhitelistMatcherDelegate

    val sizeHeuristic: Long by sizeHeuristicDelegate
}
