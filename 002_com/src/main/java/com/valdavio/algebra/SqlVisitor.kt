/*
 * Compiles a query request against an explore into an Apache Calcite relational plan and then into
 * pretty-printed SQL for the configured dialect. rel() drives the work: it builds the FROM/JOIN
 * base, either parsed from SQL or kept as literal text, then layers filters, projection, grouping,
 * sort and limit on it through a RelBuilder. When the explore has materializations, each one is
 * turned into an equivalent plan, and HepPlanner passes try to substitute one for the query;
 * materializations flagged for it get a reason for not being used. Later rewrites cover subtotals,
 * dimensionalized measures, trimming, project merging and dialect-specific expression forms.
 * sqlWithMaterializationsUsed() then turns the final plan into SQL, with each
 * unused-materialization explanation written above it as a SQL line comment.
 */
package com.valdavio.algebra

import com.google.common.collect.ImmutableList
import com.google.common.collect.Range
import com.google.common.collect.TreeRangeSet
import com.valdavio.algebra.plan.AggregateDistinctCountToHllRule
import com.valdavio.algebra.plan.AggregateProjectReaggregateRule
import com.valdavio.algebra.plan.CustomBloatMergeRule
import com.valdavio.algebra.plan.Distillery
import com.valdavio.algebra.plan.FilterTimezoneConditionInvertRule
import com.valdavio.algebra.plan.GeneralizeArraySlicesAndArrayAggsProjectAggregateRule
import com.valdavio.algebra.plan.GeneralizeArraySlicesAndArrayAggsProjectFilterAggregateRule
import com.valdavio.algebra.plan.GeneralizeGroupingSetsProjectAggregateRule
import com.valdavio.algebra.plan.GeneralizeGroupingSetsProjectFilterAggregateRule
import com.valdavio.algebra.plan.Normalizing
import com.valdavio.algebra.plan.ProjectFilterExtractCommonExprsRule
import com.valdavio.algebra.plan.ProjectJoinPushProjectsRule
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlObjectTypes
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.apache.calcite.config.CalciteConnectionConfigImpl
import org.apache.calcite.config.CalciteConnectionProperty
import org.apache.calcite.config.Lex
import org.apache.calcite.plan.Contexts
import org.apache.calcite.plan.RelOptAbstractTable
import org.apache.calcite.plan.RelOptCluster
import org.apache.calcite.plan.RelOptMaterialization
import org.apache.calcite.plan.RelOptPlanner
import org.apache.calcite.plan.RelOptRule
import org.apache.calcite.plan.RelOptSchema
import org.apache.calcite.plan.RelOptUtil
import org.apache.calcite.plan.hep.HepPlanner
import org.apache.calcite.plan.hep.HepProgramBuilder
import org.apache.calcite.rel.RelFieldCollation
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rel.core.RelFactories
import org.apache.calcite.rel.core.TableFunctionScan
import org.apache.calcite.rel.core.TableScan
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalFilter
import org.apache.calcite.rel.logical.LogicalJoin
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rel.logical.LogicalUnion
import org.apache.calcite.rel.metadata.RelMetadataQuery
import org.apache.calcite.rel.rel2sql.RelToSqlConverter
import org.apache.calcite.rel.rules.CoreRules
import org.apache.calcite.rel.rules.ProjectRemoveRule
import org.apache.calcite.rel.rules.materialize.MaterializedViewOnlyAggregateRule
import org.apache.calcite.rel.rules.materialize.MaterializedViewProjectAggregateRule
import org.apache.calcite.rel.rules.materialize.MaterializedViewRules
import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.rel.type.RelDataTypeSystem
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexLiteral
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexUnknownAs
import org.apache.calcite.runtime.CalciteException
import org.apache.calcite.schema.SchemaPlus
import org.apache.calcite.sql.SqlAggFunction
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.SqlWriterConfig
import org.apache.calcite.sql.dialect.OracleSqlDialect
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParseException
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.pretty.SqlPrettyWriter
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.sql.util.SqlShuttle
import org.apache.calcite.sql.validate.SqlValidator
import org.apache.calcite.sql.validate.SqlValidatorScope
import org.apache.calcite.sql2rel.RelFieldTrimmer
import org.apache.calcite.sql2rel.SqlToRelConverter
import org.apache.calcite.tools.FrameworkConfig
import org.apache.calcite.tools.Frameworks
import org.apache.calcite.tools.RelBuilder
import org.apache.calcite.tools.ValidationException
import org.apache.calcite.util.Litmus
import org.apache.calcite.util.Sarg

/**
 * Each instance is bound to one explore, an optional Calcite schema and one dialect, and rebuilds
 * its FrameworkConfig on every frameworkConfig() call. Only the lazily built rule list is cached,
 * so one instance can serve several requests against the same explore.
 */
@Suppress("LargeClass", "TooManyFunctions")
class SqlVisitor(
    val explore: LookmlObjectTypes.Explore,
    val schema: SchemaPlus?,
    private val htDialect: HTDialect,
) {

    /**
     * Built once from htDialect and passed to the conversion below, so the Calcite dialect and
     * this context describe the same database.
     */
    val context: SqlDialect.Context = Dialects.dialectContextFromHTDialect(htDialect)

    /**
     * Calcite dialect used for parsing decisions, case sensitivity, null ordering in sorts, the
     * limit strategy and SQL unparsing.
     */
    internal val dialect: SqlDialect = Dialects.htToCalcite(htDialect, context)

    /**
     * True for Dialects.PrestoSqlDialect and OracleSqlDialect. For those dialects the
     * timezone-condition inversion rule and the extra filter/project transpose are left out of
     * both filterPush and the first optimization pass.
     */
    private val skipTzPushOptimization = dialect is Dialects.PrestoSqlDialect ||
        dialect is OracleSqlDialect

    /**
     * Rules appended to the second and third materialization passes after the view-substitution
     * rules, so filters can move below aggregates and projects and adjacent filters or aggregates
     * can merge.
     */
    val rulesForFilterPush: List<RelOptRule> = mutableListOf<RelOptRule>(
            CoreRules.FILTER_AGGREGATE_TRANSPOSE,
            CoreRules.FILTER_PROJECT_TRANSPOSE,
            CoreRules.FILTER_MERGE,
            CoreRules.AGGREGATE_MERGE,
        )
        .apply {
            // The timezone inversion rule is appended last, and only for dialects not excluded by
            // skipTzPushOptimization.
            if (!skipTzPushOptimization) {
                add(FilterTimezoneConditionInvertRule.INSTANCE)
            }
        }

    /**
     * Quote character the dialect uses around database object names; it feeds both table-name
     * regexes in this class.
     */
    private val dialectQuoteChar = htDialect.dbObjectQuoteChar()

    /**
     * Splits a dotted table name into parts, taking either a run that starts with the quote
     * character or a run without dots. For the unquoted name s.t the matches are s and t.
     */
    private val qualifiedTableExtractorRegex = "(?:$dialectQuoteChar[^$dialectQuoteChar]+|[^.]+)".toRegex()

    /**
     * Computed on first use because it scans every field of the explore. The two custom aggregate
     * rules receive a flag that turns off union rewriting, in which Calcite answers a query partly
     * from a materialization and partly from the base tables.
     */
    val rulesForMaterializationOptimize: List<RelOptRule> by lazy {
        val dialectName = htDialect.dialectName()
        // True only for the first dialect name compared here, and only when some explore field has
        // a non-null data type other than TIMESTAMP. A TIMESTAMP-only or untyped explore keeps
        // union rewriting.
        val skipUnionForBqDatatypeBug = dialectName == "bigquery_standard_sql" &&
            explore.fieldMap.values.any { field ->
                field.dataType != null && field.dataType != LookmlObjectTypes.DataType.TIMESTAMP
            }
        // Aggregate rules come first, then Calcite's stock filter, join, project-filter and
        // project-join materialized-view rules, all applied in one HepProgram collection.
        listOf(
            object : MaterializedViewProjectAggregateRule(
                RelFactories.LOGICAL_BUILDER,
                !(dialectName == "bigquery" || skipUnionForBqDatatypeBug),
                null,
            ) {},
            object : MaterializedViewOnlyAggregateRule(
                RelFactories.LOGICAL_BUILDER,
                !(dialectName == "bigquery" || skipUnionForBqDatatypeBug),
                null,
            ) {},
            MaterializedViewRules.FILTER,
            MaterializedViewRules.JOIN,
            MaterializedViewRules.PROJECT_FILTER,
            MaterializedViewRules.PROJECT_JOIN,
        )
    }

    /**
     * Output of rel(): the plan to render, the table names of materializations substituted into
     * it, an explanation per unused materialization keyed by view name, and the view names the
     * final plan depends on.
     */
    data class RelComputationResult(
        val finalRel: RelNode,
        val usedMaterializations: List<String>,
        val unusedMaterializationsWithExplanations: Map<String, String>,
        val usedViews: Set<String>,
    )

    /**
     * The order matters: the base rel must exist before materialization plans, because those plans
     * are built on the same base node and field list, so scans and field ordinals line up with the
     * query plan.
     */
    fun rel(
        request: Request,
        useMaterializations: Boolean = true,
    ): RelComputationResult {
        val config = frameworkConfig()
        /**
         * Either a parsed join tree over schema tables or an AsIsRel whose SQL is the literal FROM
         * text, depending on baseTableAndJoinRelNode's checks.
         */
        val rawBaseRelNode = baseTableAndJoinRelNode(request, config)
        /**
         * Besides the rewritten base rel, this yields the field list FieldMap starts from and a
         * map from scan id to view alias, used later to work out which views survive optimization.
         */
        val (baseRelNode, initialFieldList, aliasToRelIdMap) = handleExplicitTableAliases(request, rawBaseRelNode)
        /**
         * Without materializations the list stays empty, so the later branches neither optimize
         * nor run any secondary optimizations.
         */
        val tndtRelNodes = if (useMaterializations) {
            makeMaterializationNodes(request, baseRelNode, initialFieldList)
        } else {
            emptyList()
        }
        /**
         * fieldMap is kept because later steps look up field metadata (select aliases,
         * dimensionalized measures) and reuse its RelBuilder.
         */
        val (initialRel, fieldMap) = constructRelForRequest(request, baseRelNode, initialFieldList)
        /**
         * Exactly one branch runs. Ungrouped results skip optimization and explanation entirely,
         * because raw rows cannot be answered from an aggregate table.
         */
        val (maybeOptimizedRel, usedMaterializations, unusedMaterializationsWithExplanations) = when {
            // Materializations built above are discarded here, and no explanations are produced
            // even for materializations that request them.
            request.ungroupedFields.isNotEmpty() -> Triple(initialRel, emptyList<String>(), emptyMap<String, String>())
            // Only this branch can return a plan that differs from initialRel.
            useMaterializations && tndtRelNodes.isNotEmpty() ->
                optimizeWithMaterializations(config, initialRel, tndtRelNodes, request)
            else -> {
                // Reached when materializations are off or none have a request. tndtRelNodes is
                // empty here, but explanations can still be produced from
                // explore.materializations, for example the usage-preventing error of an unusable
                // one.
                val config2 = frameworkConfig()
                val unusedExplanations = explainUnusedMaterializations(
                    emptyList(),
                    tndtRelNodes,
                    request,
                    initialRel,
                    relBuilderFromConfigAndContext(config2, initialRel.cluster),
                )
                Triple(initialRel, emptyList<String>(), unusedExplanations)
            }
        }

        /**
         * Views whose joins are active, plus the base view, are what the unoptimized plan reads. A
         * Set removes the base view if it also appears as a join.
         */
        val initiallyUsedViews = (request.joins.mapNotNull { if (it.on) it.viewName else null } + explore.baseViewName).toSet()
        /**
         * Recounting is needed only after a substitution, because the materialization scan may
         * have replaced some joined views.
         */
        val viewsUsed = if (usedMaterializations.isNotEmpty()) {
            recalculateUsedViewsAfterOptimize(
                maybeOptimizedRel,
                initiallyUsedViews,
                aliasToRelIdMap,
                usedMaterializations.toSet(),
            )
        } else {
            initiallyUsedViews
        }
        /**
         * Equivalent to maybeOptimizedRel in every branch, because the optimizing path returns
         * initialRel whenever nothing was used.
         */
        var finalRel: RelNode =
            if (usedMaterializations.isNotEmpty()) {
                maybeOptimizedRel
            } else {
                initialRel
            }
        /**
         * Checked once and reused three times: it changes the subtotal rewriter choice, enables
         * the generalizing rule pass, and forces a field trim.
         */
        val hadDimensionalizedMeasures = request.aggregateFields.any {
            fieldMap.lookupField(it).isDimensionalizedMeasure
        }
        /**
         * A null or empty subtotalFieldSets skips subtotal rewriting completely.
         */
        if (request.subtotalFieldSets?.isNotEmpty() == true) {
            val aliasedGroupFields = request.fieldsToGroup.map { fieldMap.lookupField(it).selectAs }
            // Strategy string to rewriter. With dimensionalized measures, the union and both
            // rollup-with-dividers/grouping strategies fall back to GroupingSetsRewriter.
            // rollup_with_grouping_id never does. An unknown strategy yields null and no rewrite.
            val rewriter: BaseSubtotalRewriter? = when (htDialect.subtotalStrategy()) {
                "union" -> if (hadDimensionalizedMeasures) {
                    GroupingSetsRewriter(frameworkConfig(), aliasedGroupFields)
                } else {
                    GroupingSetsToUnionsRewriter(frameworkConfig(), aliasedGroupFields)
                }
                "grouping_set" -> GroupingSetsRewriter(frameworkConfig(), aliasedGroupFields)
                "rollup_with_grouping_id" -> RollupWithGroupingIDRewriter(frameworkConfig(), aliasedGroupFields)
                "rollup_with_dividers" -> if (hadDimensionalizedMeasures) {
                    GroupingSetsRewriter(frameworkConfig(), aliasedGroupFields)
                } else {
                    RollupWithDividersRewriter(frameworkConfig(), aliasedGroupFields)
                }
                "rollup_with_grouping" -> if (hadDimensionalizedMeasures) {
                    GroupingSetsRewriter(frameworkConfig(), aliasedGroupFields)
                } else {
                    RollupGroupingSetsRewriter(frameworkConfig(), aliasedGroupFields)
                }
                else -> null
            }
            // Each rewriter gets a fresh FrameworkConfig and the select aliases of the grouped
            // fields, not their internal names.
            if (rewriter != null) {
                finalRel = rewriter.rewrite(finalRel)
            }
        }

        /**
         * The same two dialect checks are repeated below to choose rules, so the HepPlanner runs
         * only when at least one rule group will be added.
         */
        if (hadDimensionalizedMeasures &&
            (
                Aggregators.BaseAggregator.dialectShouldRewriteGroupingSetsForDimMeas(htDialect, request, fieldMap) ||
                    Aggregators.BaseAggregator.dialectShouldRewriteArrayAggsForDimMeas(htDialect)
                )
        ) {
            // Grouping-set generalization brings a project-through-join push rule; array
            // generalization is built for the specific dialect.
            val rules = mutableListOf<RelOptRule>()
            if (Aggregators.BaseAggregator.dialectShouldRewriteGroupingSetsForDimMeas(htDialect, request, fieldMap)) {
                rules.add(GeneralizeGroupingSetsProjectAggregateRule.rule())
                rules.add(GeneralizeGroupingSetsProjectFilterAggregateRule.rule())
                rules.add(ProjectJoinPushProjectsRule.rule())
            }

            if (Aggregators.BaseAggregator.dialectShouldRewriteArrayAggsForDimMeas(htDialect)) {
                rules.add(GeneralizeArraySlicesAndArrayAggsProjectAggregateRule.rule(htDialect))
                rules.add(GeneralizeArraySlicesAndArrayAggsProjectFilterAggregateRule.rule(htDialect))
            }

            // A single rule collection lets HepPlanner apply the rules in any order until none of
            // them matches.
            val program = HepProgramBuilder()
                .addRuleCollection(rules)
                .build()
            val planner = HepPlanner(program)
            planner.root = finalRel
            // The grouping-sets rule signals a tree it cannot rewrite by throwing; that is
            // surfaced as an invalid request carrying the rule's message.
            try {
                finalRel = planner.findBestExp()
            } catch (e: GeneralizeGroupingSetsProjectAggregateRule.CouldNotRewriteGroupingSets) {
                throw HTToCalciteAdapter.InvalidSqlWriterRequest(
                    "Could not turtle in dialect that does not support GROUPING SETS. " + e.message,
                )
            }
        }

        /**
         * Dimensionalized-measure rewrites can leave unused columns inside the plan; trimming
         * drops them while keeping the top-level names.
         */
        if (hadDimensionalizedMeasures) {
            finalRel = trimRel(finalRel)
        }

        /**
         * Always runs, whatever path produced finalRel.
         */
        finalRel = removeRedundantProjects(finalRel)

        /**
         * Runs last so that no earlier rule can reshape the SEARCH calls and boolean CASE forms it
         * produces.
         */
        finalRel = surfaceLevelDialectFixups(finalRel, fieldMap.relBuilder)

        return RelComputationResult(
            finalRel,
            usedMaterializations,
            unusedMaterializationsWithExplanations,
            viewsUsed,
        )
    }

    /**
     * Returns initiallyUsedViews when an AsIsRel scan not named after a used materialization is
     * still present, since that literal SQL may reference any joined view. Otherwise it returns
     * only the aliases of scans found in the optimized plan.
     */
    private fun recalculateUsedViewsAfterOptimize(
        optimizedRel: RelNode,
        initiallyUsedViews: Set<String>,
        aliasToRelIdMap: Map<Int, String>,
        usedMaterializations: Set<String>,
    ): Set<String> {
        val foundUsedViews = mutableSetOf<String>()
        // A mutable holder, because the anonymous shuttle below can only write to captured state
        // through an object.
        val foundFullFromJoinNode = Ref.BooleanRef().apply { element = false }
        val scanVisitor =
            object : RelShuttleImpl() {
                override fun visit(scan: TableScan): RelNode {
                    // An AsIsRel named after a used materialization is a substituted table and
                    // does not trigger the fallback. Such a scan usually has no alias entry, so it
                    // adds nothing.
                    if (scan is AsIsRel && scan.table!!.qualifiedName.none { it in usedMaterializations }) {
                        // an unparsed base table and join node, so the views used can't be told apart
                        foundFullFromJoinNode.element = true
                    } else {
                        aliasToRelIdMap[scan.id]?.let { foundUsedViews.add(it) }
                    }
                    return super.visit(scan)
                }
            }
        optimizedRel.accept(scanVisitor)
        // One unparsed base scan anywhere in the tree is enough to return the full initial set.
        return if (foundFullFromJoinNode.element) {
            initiallyUsedViews
        } else {
            foundUsedViews
        }
    }

    /**
     * Rewrites the expressions of every LogicalProject in the tree and leaves other node types
     * untouched, except for recursing through them.
     */
    private fun surfaceLevelDialectFixups(
        relToFix: RelNode,
        relBuilder: RelBuilder,
    ): RelNode {
        // A nullable result, so the CASE conversion below runs only for an explicit true.
        val supportsBooleans = htDialect.supportsBooleans()
        return relToFix.accept(
            object : RelShuttleImpl() {
                override fun visit(project: LogicalProject): RelNode {
                    // super.visit is called on the copy so that projects further down the tree are
                    // rewritten too.
                    return super.visit(
                        project.copy(
                            project.traitSet, project.input,
                            project.projects.map { proj ->
                                if (proj is RexCall && proj.op.kind == SqlKind.OR) {
                                    // An OR that cannot become a SEARCH is kept unchanged and is
                                    // not passed to the CASE conversion either.
                                    convertInToOr(proj, relBuilder) ?: proj
                                } else if (supportsBooleans == true) {
                                    convertCaseRexToBooleansCase(htDialect, proj)
                                } else {
                                    proj
                                }
                            },
                            project.rowType,
                        ),
                    )
                }
            },
        )
    }

    /**
     * Turns an OR of equalities into one SEARCH over a set of string values. For x = 'a' OR x =
     * 'b' OR x = 'a' the result is SEARCH(x, Sarg['a','b']), because the range set merges
     * duplicates. Any other shape returns null.
     */
    fun convertInToOr(
        fixedCall: RexCall,
        relBuilder: RelBuilder,
    ): RexNode? {
        val operands = fixedCall.operands
        // A single-operand OR is left alone, so a SEARCH is built only from two or more
        // comparisons.
        if (fixedCall.op.kind == SqlKind.OR && operands.size > 1) {
            var knownField: RexNode? = null
            val literals = mutableListOf<RexLiteral>()
            // The first operand that is not an equality ends the attempt, so one mismatch anywhere
            // returns null.
            for (eq in operands) {
                if (eq !is RexCall || eq.op.kind != SqlKind.EQUALS) {
                    return null
                }
                // The field must be the left operand and the literal the right one. 'a' = x is not
                // recognized.
                val field = eq.operands[0]
                if (knownField == null) {
                    knownField = field
                } else if (knownField != field) {
                    return null
                }
                val literal = eq.operands[1]
                if (literal !is RexLiteral) {
                    return null
                }
                // Only VARCHAR literals qualify; numeric or CHAR-typed literals return null. This
                // keeps every value in the Sarg comparable with the others.
                if (literal.type.sqlTypeName != SqlTypeName.VARCHAR) {
                    return null
                }
                literals.add(literal)
            }
            // Each literal becomes a point range. TreeRangeSet.create coalesces them into a sorted
            // set, the form Sarg.of requires.
            @Suppress("UNCHECKED_CAST")
            val rangeSet = TreeRangeSet.create<Comparable<Any>>(
                literals.map {
                    Range.singleton(it.getValueAs(Comparable::class.java) as Comparable<Any>)
                },
            )
            // UNKNOWN means a null field value makes the SEARCH unknown, as the original ORed
            // equalities would.
            val sarg = Sarg.of(RexUnknownAs.UNKNOWN, rangeSet)
            return relBuilder.call(
                SqlStdOperatorTable.SEARCH,
                knownField,
                relBuilder.rexBuilder.makeSearchArgumentLiteral(sarg, literals[0].type),
            )
        }
        return null
    }

    /**
     * Applies only the project-merging rule from CustomBloatMergeRule; HepPlanner repeats it until
     * nothing changes.
     */
    private fun removeRedundantProjects(relNode: RelNode): RelNode {
        val removeProgram =
            HepProgramBuilder()
                .addRuleInstance(
                    CustomBloatMergeRule.bloatMergeRule(),
                )
                .build()
        val removePlanner = HepPlanner(removeProgram)
        removePlanner.setRoot(relNode)
        return removePlanner.findBestExp()
    }

    /**
     * Builds the query's own plan on top of baseRelNode: row filters, projection of dimension
     * fields, then either grouping or a plain projection of ungrouped fields, then sort and limit.
     * It is also called for each materialization's request, so both plans share the same base and
     * field list.
     */
    private fun constructRelForRequest(
        request: Request,
        baseRelNode: RelNode,
        initialFieldList: List<String>,
    ): Pair<RelNode, FieldMap> {
        val config = frameworkConfig()
        // Expression simplification is turned off for this builder, so filters and projections
        // keep the form FieldMap produced.
        val relBuilder = relBuilderWithOurSupplier(config).transform { it.withSimplify(false) }
        relBuilder.push(baseRelNode)
        // FieldMap takes the builder with the base rel already pushed, because its field
        // expressions are built against the builder's current top.
        val fieldSql = FieldMap(
            explore,
            request,
            relBuilder,
            htDialect,
            dialect,
            request.forNdt,
            initialFieldList,
            config,
            request.explicitSelectAliases,
            request.backwardsCompatExploreSourceNdtBehavior,
        )
        // do all non aggregate filtering here
        val fieldFilters =
            fieldSql.fieldNames
                .filter { request.conditionDefs[it] != null }
                .filter {
                    fieldSql.lookupField(it).lookmlField.aggregateType == null
                }
        // Only conditions on fields without an aggregate type are gathered here; measure
        // conditions are left out.
        val nonAggFilters = collectNonAggregateFilters(request, fieldFilters, fieldSql)
        // RelBuilder ANDs the list into one filter and adds no filter node when the list is empty.
        relBuilder.filter(nonAggFilters)

        // Evaluated after the filter, so these expressions read the filtered base rows.
        val nonAggFields = listOfAllNonAggregateFieldSqls(fieldSql, relBuilder)
        // An extra column aliased FieldMap.PINNER_FIELD_NAME, built by calling Calcite.FIRST on a
        // null literal followed by every field of the current input.
        val pinner =
            relBuilder.alias(
                relBuilder.call(Calcite.FIRST, listOf(relBuilder.literal(null)) + relBuilder.fields()),
                FieldMap.PINNER_FIELD_NAME,
            )
        // After this projection the row holds only dimension fields in fieldNames order, plus the
        // pinner column at the end.
        relBuilder.project(
            nonAggFields + pinner,
        )

        // FieldMap's ordinals must match the new projection, so it is reset to the same
        // non-aggregate names in the same order.
        fieldSql.resetFieldList(fieldSql.fieldNames.filter { fieldSql.lookupField(it).lookmlField.aggregateType == null })

        // allFieldsInSelect lists the output columns by field name, in order. The sort code uses
        // it to turn a field name into a column index.
        val allFieldsInSelect =
            if (request.ungroupedFields.isNotEmpty()) {
                relBuilder.project(relBuilder.fields(request.ungroupedFields.map { fieldSql.fieldOrdinal(it) }))
                request.ungroupedFields
            } else {
                val groupedPivotFields = request.fieldsToGroup
                // The dialect's turtle support decides whether grouping goes through the
                // grouping-sets reaggregator or the basic one.
                val groupAggregator: Aggregators.BaseAggregator = if (htDialect.supportsTurtles()) {
                    Aggregators.GroupingSetsReAggregator
                } else {
                    Aggregators.BasicAggregator
                }
                relBuilder.push(
                    groupAggregator.doGroupAggregate(relBuilder.build(), relBuilder, fieldSql),
                )
                groupedPivotFields + request.aggregateFields
            }

        // Every sort field must be in allFieldsInSelect, because its position in that list is used
        // as the output column ordinal.
        val sorts = nodesForSortFields(request.resultsSortFields, relBuilder, allFieldsInSelect, dialect)

        relBuilder.sort(sorts)
        // With no limit on the request, nothing is added after the sort.
        request.limit?.also { limit ->
            if (dialect is OracleSqlDialect) {
                // ROWNUM is applied as a filter over the sorted rel, and only when something is
                // grouped or ungrouped. A request with neither gets no row cap in this dialect.
                if (!(request.ungroupedFields.isEmpty() && request.fieldsToGroup.isEmpty())) {
                    relBuilder.filter(
                        relBuilder.call(
                            SqlStdOperatorTable.LESS_THAN_OR_EQUAL,
                            relBuilder.call(Calcite.ROWNUM),
                            relBuilder.literal(limit),
                        ),
                    )
                }
            } else {
                // Offset is always 0. A negative limit is clamped to 0, so limit -5 becomes LIMIT
                // 0.
                relBuilder.limit(
                    0,
                    (limit).toInt().coerceAtLeast(0),
                )
            }
        }
        // The FieldMap is returned with the rel because rel() needs its field metadata and builder
        // after this method.
        return relBuilder.build() to fieldSql
    }

    /**
     * Creates a builder on an existing cluster instead of a new one, so rels it builds can be
     * combined with rels already in that cluster.
     */
    private fun relBuilderFromConfigAndContext(
        config: FrameworkConfig,
        cluster: RelOptCluster,
    ): RelBuilder =
        with(
            RelBuilder.proto(config.context).create(
                cluster,
                relOptSchema(config),
            ),
        ) {
            // The metadata query supplier is set on the shared cluster, so it also applies to
            // every other rel in that cluster.
            this.cluster.setMetadataQuerySupplier { RelMetadataQuery.instance() }
            this
        }

    /**
     * Frameworks.withPrepare opens a preparation context from config just to capture the
     * RelOptSchema it provides. Each call without an argument builds a new FrameworkConfig.
     */
    private fun relOptSchema(config: FrameworkConfig = frameworkConfig()): RelOptSchema = Frameworks.withPrepare(
        config,
        Frameworks.BasePrepareAction<RelOptSchema> { _, relOptSchema, _, _ -> relOptSchema },
    )

    /**
     * Returns initialRel unchanged when no materialization is picked. Otherwise it returns the
     * substituted plan renamed to the original output names. Explanations are computed either way,
     * against the prepared rel.
     */
    private fun optimizeWithMaterializations(
        config: FrameworkConfig,
        initialRel: RelNode,
        tndtRelNodes: List<Pair<String, RelNode>>,
        request: Request,
    ): Triple<RelNode, List<String>, Map<String, String>> {
        // One builder on initialRel's cluster serves preparation, optimization, explanation and
        // renaming, so all their rels stay in one cluster.
        val relBuilder = relBuilderFromConfigAndContext(config, initialRel.cluster)
        // The query goes through the same normalization as the materialization plans, so the
        // view-substitution rules can match their shapes.
        val relPreparedForMaterialization = prepareRelForMaterializationSubstitution(initialRel, relBuilder)
        val (
            maybeOptimized,
            materializationsUsed,
        ) = attemptOptimization(relPreparedForMaterialization, tndtRelNodes, relBuilder)
        val materializationsUnusedWithExplanations = explainUnusedMaterializations(
            materializationsUsed,
            tndtRelNodes,
            request,
            relPreparedForMaterialization,
            relBuilder,
        )
        // Returning initialRel, not the prepared rel, keeps the output free of the normalizing
        // changes made only for matching.
        if (materializationsUsed.isEmpty()) {
            return Triple(initialRel, emptyList(), materializationsUnusedWithExplanations)
        } else {

            // Kotlin assert runs only when JVM assertions are enabled. Without it, renaming would
            // receive a name list of the wrong length.
            assert(maybeOptimized.rowType.fieldList.size == initialRel.rowType.fieldList.size) {
                "Something went seriously wrong with the optimizer if it changed the row size"
            }
            // restore the original field names on the top node of the optimized rel
            val fieldNames = initialRel.rowType.fieldNames
            val cleanedOptimized = renameTopNodeFromOptimization(maybeOptimized, relBuilder, fieldNames)
            return Triple(cleanedOptimized, materializationsUsed, materializationsUnusedWithExplanations)
        }
    }

    /**
     * The flag is inverted before it reaches AggregateProjectReaggregateRule.rules; the
     * project-filter extraction, project spread and the trailing Calcite rules are the same for
     * both calls.
     */
    private fun pullUpFilterRules(pullUpNonDateFilters: Boolean): List<RelOptRule> =
        listOf(
            ProjectFilterExtractCommonExprsRule.rule(true),
            Distillery.aggForceProjectSpread(),
        ) +
            AggregateProjectReaggregateRule.rules(!pullUpNonDateFilters) +
            listOf(
                CoreRules.PROJECT_FILTER_TRANSPOSE,
                CustomBloatMergeRule.bloatMergeRule(),
                CoreRules.AGGREGATE_PROJECT_MERGE,
                CoreRules.AGGREGATE_FILTER_TRANSPOSE,
            )

    /**
     * Tries up to three HepPrograms in order, each on the same prepared rel, and stops at the
     * first whose result scans a materialization. Later passes add more reshaping and are tried
     * only if earlier ones found nothing.
     */
    private fun attemptOptimization(
        relPreparedForMaterialization: RelNode,
        tndtRelNodes: List<Pair<String, RelNode>>,
        relBuilder: RelBuilder,
    ): Pair<RelNode, List<String>> {

        // pass 1: materialization rules, plus timezone filter pushing where the dialect allows it
        val firstPassProgram = HepProgramBuilder()
            .addRuleCollection(rulesForMaterializationOptimize)
            .run {
                // With the timezone optimization on, the filter/project transpose and the timezone
                // inversion rule join the first pass's collection.
                if (!skipTzPushOptimization) {
                    addRuleInstance(CoreRules.FILTER_PROJECT_TRANSPOSE)
                        .addRuleInstance(FilterTimezoneConditionInvertRule.INSTANCE)
                } else {
                    this
                }
            }
            .build()

        // pass 2: normalize, pull filters up and push them back down
        val secondPassProgram =
            HepProgramBuilder()
                .addRuleCollection(normalizingRuleCollection(true, true))
                .addRuleCollection(pullUpFilterRules(false))
                .addRuleInstance(AggregateDistinctCountToHllRule.INSTANCE)
                .addRuleCollection(rulesForMaterializationOptimize)
                .addRuleCollection(rulesForFilterPush)
                .build()

        // pass 3: as pass 2, but also pulling up non-date filters
        val thirdPassProgram =
            HepProgramBuilder()
                .addRuleCollection(pullUpFilterRules(true))
                .addRuleInstance(AggregateDistinctCountToHllRule.INSTANCE)
                .addRuleCollection(rulesForMaterializationOptimize)
                .addRuleCollection(rulesForFilterPush)
                .build()

        // Materializations are built once and reused by all three planners, so table scan ids stay
        // the same and findMaterializationsUsed can match them.
        val materializationsForPlanner = tndtRelNodes.map { (tableName, equivalentMvRel) ->
            val tableScanRel = makeTndtScan(relBuilder, equivalentMvRel, tableName)
            // The scan and its equivalent plan are adjusted together, so any timezone conversion
            // added to one is mirrored in the other.
            val (finalTableScanRel, finalEquivalentMvRel) =
                adjustMvRelsForTzs(
                    tableScanRel,
                    equivalentMvRel,
                    relBuilder,
                )

            // The qualified name is the table name split on dots, with a double-quoted run kept
            // whole.
            RelOptMaterialization(
                finalTableScanRel,
                finalEquivalentMvRel,
                null,
                schemaPartsExtractRegex
                    .findAll(tableName)
                    .map { it.value }
                    .toList(),
            )
        }

        // try each pass in turn until one of them uses a materialization
        listOf(firstPassProgram, secondPassProgram, thirdPassProgram).forEach { hepProgram ->
            val planner =
                object : HepPlanner(hepProgram) {
                    // Calcite's materialized-view rules read materializations through
                    // getMaterializations, so this planner keeps its own list in the order they
                    // are added.
                    private val plannerMaterializations = mutableListOf<RelOptMaterialization>()

                    // Called for each element of materializationsForPlanner, so index i of the
                    // stored list corresponds to tndtRelNodes[i].
                    override fun addMaterialization(materialization: RelOptMaterialization) {
                        plannerMaterializations.add(materialization)
                    }

                    // Returns a copy, so rules reading the list cannot change the planner's own
                    // list.
                    override fun getMaterializations(): ImmutableList<RelOptMaterialization> = ImmutableList.copyOf(plannerMaterializations)
                }.apply {
                    materializationsForPlanner
                        .forEach { mat ->
                            this.addMaterialization(mat)
                        }
                    this.root = relPreparedForMaterialization
                }
            // Each pass starts again from relPreparedForMaterialization, not from the previous
            // pass's result.
            val maybeOptimized = planner.findBestExp()
            // Usage is decided by scanning the result for materialization scan ids, not by asking
            // the planner which rules fired.
            val materializationsUsed = findMaterializationsUsed(planner, maybeOptimized, tndtRelNodes)
            if (materializationsUsed.isNotEmpty()) {
                return Pair(maybeOptimized, materializationsUsed)
            }
        }
        // When no pass scans a materialization, the prepared rel is returned with an empty list;
        // callers test the list, not the rel.
        return Pair(relPreparedForMaterialization, emptyList())
    }

    /**
     * When the materialization plan's top project converts some columns from query timezone to
     * database timezone, the reverse conversion is put above both the table scan and the plan.
     * Other shapes pass through unchanged.
     */
    private fun adjustMvRelsForTzs(
        tableScanRel: RelNode,
        equivalentMvRel: RelNode,
        relBuilder: RelBuilder,
    ): Pair<RelNode, RelNode> {
        // Only a LogicalProject at the top is inspected; conversions deeper in the plan are not
        // mirrored.
        if (equivalentMvRel !is LogicalProject) {
            return tableScanRel to equivalentMvRel
        } else {
            // Nothing changes unless at least one projected expression is an InTzQryToDBOp call.
            val hasAnyTzProjects = equivalentMvRel.projects.any {
                it is RexCall && it.op is Calcite.InTzQryToDBOp
            }

            if (!hasAnyTzProjects) {
                return tableScanRel to equivalentMvRel
            } else {
                // One expression per column: converted columns get InTzDBToQryOp with the original
                // call's second and third operands, and all others pass through by position.
                val reverseTzConvertProjects =
                    equivalentMvRel.projects.mapIndexed { idx, rex ->
                        val inputRef = RexInputRef(idx, rex.type)
                        if (rex is RexCall && rex.op is Calcite.InTzQryToDBOp) {
                            // Only checked when JVM assertions are enabled; operands[1] and
                            // operands[2] below assume three operands.
                            assert(rex.operands.size == 3)
                            val dataType = (rex.op as Calcite.InTzQryToDBOp).dataType
                            relBuilder.call(
                                Calcite.InTzDBToQryOp(htDialect, dataType),
                                inputRef,
                                rex.operands[1],
                                rex.operands[2],
                            )
                        } else {
                            inputRef
                        }
                    }
                // The scan's column names are restored after the projection, so the virtual table
                // still exposes the names the plan expects.
                val reConvertedTableScan = relBuilder.push(tableScanRel).project(reverseTzConvertProjects).rename(
                    tableScanRel.rowType.fieldNames,
                ).build()
                // Projections referring to input columns by position only make sense because the
                // scan and the plan have the same column count and order.
                val reConvertedMvRel = relBuilder.push(equivalentMvRel).project(reverseTzConvertProjects).build().accept(
                    object : RelShuttleImpl() {},
                ) as LogicalProject
                // ProjectRemoveRule.strip removes the new project when it is a trivial
                // pass-through of its input.
                return reConvertedTableScan to ProjectRemoveRule.strip(reConvertedMvRel)
            }
        }
    }

    /**
     * Gives one reason per unused materialization with explainLackOfUse set. The first failing
     * check is reported, in this order: missing fields, unmatched filters, unmatched access
     * filters, non-rollupable measures, a better materialization, no grouping, extra
     * materialization filters, then a generic message.
     */
    private fun explainUnusedMaterializations(
        materializationsUsed: List<String>,
        tndtRelNodes: List<Pair<String, RelNode>>,
        request: Request,
        relPreparedForMaterialization: RelNode,
        relBuilder: RelBuilder,
    ): Map<String, String> {
        // If no materialization asks for explanations, none of the checks or secondary
        // optimizations run.
        if (!explore.materializations.any { it.explainLackOfUse }) {
            return mapOf()
        }
        val explanations = mutableMapOf<String, String>()
        // All query select fields, dimensions and measures, are resolved once and shared by every
        // materialization's check.
        val allSelectFieldsInMainQuery =
            (request.fieldsToGroup + request.aggregateFields).map { explore.getField(it) }

        // Measures whose aggregate type reports knownRollupable false. A null aggregate type does
        // not count.
        val unrollupableAggs =
            request.aggregateFields
                .filter {
                    explore
                        .getField(it)
                        .aggregateType
                        ?.knownRollupable == false
                }

        // only consider the tndts that we didn't already use
        val withoutUsedTndts = tndtRelNodes.filterNot { (mvName, _) -> materializationsUsed.contains(mvName) }
        // Maps table name back to materialization, to name the materialization that was chosen.
        val nameLookup = explore.materializations.associateBy { it.tableName }
        explore.materializations.forEach { materialization ->
            if (!materialization.explainLackOfUse) {
                return@forEach
            }
            if (materializationsUsed.contains(materialization.tableName)) {
                return@forEach
            }
            // Every message starts with the view name, though the map is keyed by the same view
            // name.
            val prefix = "Did not use ${materialization.viewName};"
            val ndtRequest = materialization.request
            // A materialization without a request must carry usagePreventingError; otherwise an
            // AssertionError is thrown.
            if (ndtRequest == null) {
                // equivalent to an "unusable" materialization, just report this error
                materialization.usagePreventingError?.let {
                    explanations.put(
                        materialization.viewName,
                        "$prefix $it",
                    )
                } ?: throw AssertionError("Unusable materializations must have usage preventing errors")
            } else {
                // Materialization fields are keyed by time group when they have one. A query field
                // a_date counts as present if the materialization groups by a_month in the same
                // time group a.
                val ndtFields =
                    (ndtRequest.fieldsToGroup + ndtRequest.aggregateFields).map { explore.getField(it) }
                        .groupBy { it.timeGroup ?: it.name }
                // Matches by time group or name only, not by timeframe, so any member of a time
                // group covers the others here.
                val fieldIsMissingInNdt = { field: LookmlObjectTypes.Field ->
                    !ndtFields.containsKey(field.timeGroup ?: field.name)
                }
                val fieldsNotInNdt =
                    allSelectFieldsInMainQuery.filter { f -> fieldIsMissingInNdt(f) }
                if (fieldsNotInNdt.isNotEmpty()) {
                    val listOfFieldsNotInQuery = fieldsNotInNdt.map { it.name }.joinToString(", ")
                    explanations.put(
                        materialization.viewName,
                        "$prefix it does not include the following fields in the query: $listOfFieldsNotInQuery",
                    )
                    return@forEach
                }
                // A materialization's conditions grouped under the field's time group, or under
                // the field name when the field is not in the explore.
                val ndtConditionsByTimeGroup =
                    ndtRequest.conditionDefs.entries.groupBy {
                        explore.fieldMap[it.key]?.timeGroup ?: it.key
                    }
                        .mapValues {
                            it.value.toSet()
                        }
                // A query condition counts as covered if the materialization has, for that time
                // group, an equal condition or one that isStrictSubsetFilter relates to it. With
                // no materialization condition for the group, it counts as missing only when the
                // field is also absent from the materialization.
                val filterIsMissing = { fName: String, condDef: LookmlObjectTypes.ConditionDef ->
                    val field = explore.getField(fName)
                    val timeGroupNameOrField = field.timeGroup ?: fName
                    ndtConditionsByTimeGroup[timeGroupNameOrField]?.none { materializationCondDef ->
                        materializationCondDef.value == condDef ||
                            FilterTranslator.isStrictSubsetFilter(field, condDef, materializationCondDef.value)
                    }
                        ?: fieldIsMissingInNdt(field)
                }
                // A time group is unmatched when its query conditions differ as a set from the
                // materialization's, and at least one of them is not covered.
                val unmatchedQueryFilters =
                    request.conditionDefs.entries.groupBy {
                        explore.fieldMap[it.key]?.timeGroup ?: it.key
                    }
                        .filter { (timeGroupOrFieldName, condList) ->
                            condList.toSet() != ndtConditionsByTimeGroup[timeGroupOrFieldName] &&
                                condList.any { filterIsMissing(it.key, it.value) }
                        }
                // Names the fields of every condition in the unmatched groups, in the order of
                // those groups.
                if (unmatchedQueryFilters.isNotEmpty()) {
                    val missingFilterFieldNames =
                        unmatchedQueryFilters.values.flatMap { condList ->
                            condList.map { it.key }
                        }
                    explanations.put(
                        materialization.viewName,
                        "$prefix query contained the following filters that were neither included as fields nor" +
                            " exactly matched by filters in the aggregate table: " +
                            missingFilterFieldNames.joinToString(",") +
                            ".",
                    )
                    return@forEach
                }

                // Access filters use the same coverage test as query filters; null conditions
                // inside a list are skipped.
                val unmatchedAccessFilters =
                    request.accessFilterConditions.filter { fNameAndCond ->
                        fNameAndCond.value.any { condDef ->
                            condDef != null && filterIsMissing(fNameAndCond.key, condDef)
                        }
                    }

                if (unmatchedAccessFilters.isNotEmpty()) {
                    explanations.put(
                        materialization.viewName,
                        "$prefix query contained the following access_filters that were neither included as fields nor" +
                            " exactly matched by filters in the aggregate table: " +
                            unmatchedAccessFilters.keys.joinToString(",") + ".",
                    )
                    return@forEach
                }

                // Reported for every remaining materialization as soon as the query has a
                // non-rollupable measure.
                if (unrollupableAggs.isNotEmpty()) {
                    explanations.put(
                        materialization.viewName,
                        "$prefix query contained the following measures we cannot roll up: ${
                            unrollupableAggs.joinToString(", ")
                        }",
                    )
                    return@forEach
                }

                // Repeats the optimization without the materializations already chosen, until this
                // one is chosen (true) or none are (false). Each round removes at least one
                // candidate, so the recursion ends; it can cost one full optimization per
                // materialization.
                fun couldBeUsedInSomeOptimization(withoutBetterTndts: List<Pair<String, RelNode>>): Boolean {
                    val secondaryMaterializationsUsed =
                        attemptOptimization(
                            relPreparedForMaterialization,
                            withoutBetterTndts,
                            relBuilder,
                        ).second
                    return if (secondaryMaterializationsUsed.contains(materialization.tableName)) {
                        true
                    } else if (secondaryMaterializationsUsed.isNotEmpty()) {
                        val newWithout = withoutBetterTndts.filterNot { secondaryMaterializationsUsed.contains(it.first) }
                        couldBeUsedInSomeOptimization(newWithout)
                    } else {
                        false
                    }
                }
                // Only meaningful when the main optimization used something. The message names the
                // first materialization used.
                if (materializationsUsed.isNotEmpty() && couldBeUsedInSomeOptimization(withoutUsedTndts)) {
                    val materializationActuallyUsed =
                        nameLookup.getValue(materializationsUsed.first())
                    explanations.put(
                        materialization.viewName,
                        "$prefix ${materializationActuallyUsed.viewName} was a better fit for optimization.",
                    )
                    return@forEach
                }
                // A materialization that does not group keeps raw rows, so its request is treated
                // as impossible to roll up.
                if (ndtRequest.ungroupedFields.isNotEmpty()) {
                    explanations.put(
                        materialization.viewName,
                        "$prefix did not do any grouping (because of a primary_key or cancel_grouping_fields) and " +
                            "therefore cannot be rolled up.",
                    )
                    return@forEach
                }

                // Materialization conditions whose field has no query condition, or a different
                // one.
                val unmatchedNdtFilters =
                    ndtRequest.conditionDefs.filter {
                        val mainCondition = request.conditionDefs[it.key]

                        !(mainCondition != null && mainCondition == it.value)
                    }

                if (unmatchedNdtFilters.isNotEmpty()) {
                    explanations.put(
                        materialization.viewName,
                        "$prefix contained filters not in the query: " +
                            unmatchedNdtFilters.keys.joinToString(", "),
                    )
                    return@forEach
                } else {
                    // fallback
                    explanations.put(
                        materialization.viewName,
                        "$prefix optimizer cannot determine why.",
                    )
                }
            }
        }
        // A materialization that passes every check still gets the generic message, so every
        // candidate examined has exactly one entry.
        return explanations
    }

    /**
     * Returns a scan of the materialized table. It is a real schema scan when the table exists
     * with a matching row type; otherwise it is a virtual AsIsRel wrapping the equivalent plan
     * under the table name.
     */
    private fun makeTndtScan(
        relBuilder: RelBuilder,
        equivalentMvRel: RelNode,
        tableName: String,
    ): RelNode {
        // strip the quotes around tableName if it is quoted as a whole
        val fullyQualifiedTableName = if (Dialects.isStandardSqlSyntax(htDialect)) {
            // Matches only a name quoted as a whole, with no quote character inside. For a name
            // quoted once around a.b, the result is a.b without quotes.
            val fullyQuotedRegex = "^$dialectQuoteChar[^$dialectQuoteChar]*$dialectQuoteChar$".toRegex()
            if (tableName.matches(fullyQuotedRegex)) {
                tableName.substring(1, tableName.length - 1)
            } else {
                tableName
            }
        } else {
            tableName
        }
        // A lazy sequence; it is consumed for the scan and read again in the error handler to get
        // the last name part.
        val extractedFullyQualifiedTableName = qualifiedTableExtractorRegex.findAll(fullyQualifiedTableName)
        try {
            // Without a schema there is nothing to look up, so the virtual scan is used directly.
            return if (schema != null) {
                relBuilder.scan(
                    extractedFullyQualifiedTableName
                        .map { it.value }
                        .asIterable(),
                )
                // Compared with full RelDataType equality, so a difference in column names, types
                // or nullability leads to the virtual scan.
                if (relBuilder.peek().rowType != equivalentMvRel.rowType) {
                    // only scan the table directly when its row type matches the materialization
                    virtualMaterializationScanRelNode(relBuilder, equivalentMvRel, tableName)
                } else {
                    relBuilder.build()
                }
            } else {
                virtualMaterializationScanRelNode(relBuilder, equivalentMvRel, tableName)
            }
        } catch (e: CalciteException) {
            // Only a "Table ... not found" error that mentions the last name part falls back to a
            // virtual scan; any other error, or one without a message, is rethrown.
            e.message?.let {
                // fall back to a virtual scan when the table itself could not be found
                if (it.matches("^Table.*${Regex.escape(extractedFullyQualifiedTableName.last().value)}.*not found\$".toRegex())) {
                    return virtualMaterializationScanRelNode(relBuilder, equivalentMvRel, tableName)
                } else {
                    throw e
                }
            } ?: throw e
        }
    }

    /**
     * Renames the columns of the first LogicalProject or LogicalAggregate reached from the top.
     * Its children are not visited, so deeper nodes keep their names.
     */
    private fun renameTopNodeFromOptimization(
        relNode: RelNode,
        relBuilder: RelBuilder,
        fieldNames: List<String>,
    ): RelNode {
        // fieldNames must have one name per column, which optimizeWithMaterializations checks with
        // its row-size assertion.
        return relNode.accept(
            object : RelShuttleImpl() {
                override fun visit(project: LogicalProject): RelNode {
                    relBuilder.push(project)
                    relBuilder.rename(fieldNames)
                    return relBuilder.build()
                }

                override fun visit(aggregate: LogicalAggregate): RelNode {
                    relBuilder.push(aggregate)
                    relBuilder.rename(fieldNames)
                    return relBuilder.build()
                }
            },
        )
    }

    /**
     * Returns the table names of materializations whose scans appear in the optimized plan. If a
     * scan appears several times, its name is listed each time.
     */
    private fun findMaterializationsUsed(
        planner: RelOptPlanner,
        maybeOptimizedRel: RelNode,
        tndtRelNodes: List<Pair<String, RelNode>>,
    ): List<String> {
        // Relies on planner.materializations being in the same order as tndtRelNodes, which holds
        // for the planner built in attemptOptimization.
        val usedMaterializationsLookup =
            planner.materializations.mapIndexed { idx, materialization ->
                val tName = tndtRelNodes[idx].first
                val scan =
                    findFirstScan(materialization.tableRel)
                        ?: throw AssertionError("All table rels should contain scans.")
                scan.id to tName
            }.toMap()
        // Names are collected in visit order, which is the order rel() reports them in.
        val materializationsUsed = mutableListOf<String>()
        maybeOptimizedRel.accept(
            object : RelShuttleImpl() {
                override fun visit(scan: TableScan): RelNode {
                    usedMaterializationsLookup[scan.id]?.let { materializationsUsed.add(it) }
                    return super.visit(scan)
                }
            },
        )

        return materializationsUsed
    }

    /**
     * Returns the first TableScan reached in a depth-first walk, or null when the tree has none.
     */
    private fun findFirstScan(rel: RelNode): TableScan? {
        try {
            rel.accept(
                object : RelShuttleImpl() {
                    override fun visit(scan: TableScan): RelNode {
                        // Throwing ends the traversal at the first scan; the exception carries the
                        // scan out of the shuttle.
                        throw FoundScan(scan)
                    }
                },
            )
        } catch (fs: FoundScan) {
            return fs.scan
        }
        return null
    }

    /**
     * The plan is aliased with the table name, then wrapped in an AsIsRel, so the generated SQL
     * names the table while the planner still knows the plan's row type.
     */
    private fun virtualMaterializationScanRelNode(
        relBuilder: RelBuilder,
        relNode: RelNode,
        tableName: String,
    ): RelNode {
        relBuilder.push(relNode)
        relBuilder.`as`(tableName)
        return asIsRel(relBuilder.build(), tableName, tableName)
    }

    /**
     * Builds, for each materialization with a request, an equivalent plan on the query's base rel.
     * The list is sorted by descending time frame, then fewer grouped fields, then table name;
     * this order is the order the planner receives them in.
     */
    private fun makeMaterializationNodes(
        queryRequest: Request,
        baseRelNode: RelNode,
        initialFieldList: List<String>,
    ): List<Pair<String, RelNode>> {
        // Each materialization's frame is the minimum HeirarchicalTimeFrame over its grouped
        // fields, or NONE when it has no request or no grouped fields.
        return explore.materializations.map { mat ->
            val frame =
                mat.request
                    ?.let { ndtRequest ->
                        ndtRequest.groupedFields
                            .map { fieldName ->
                                LookmlObjectTypes.HeirarchicalTimeFrame.mapTimeUniteRange(
                                    explore.fieldMap[fieldName]?.dateType?.timeUnitRange,
                                )
                            }
                            .minOrNull()
                    } ?: LookmlObjectTypes.HeirarchicalTimeFrame.NONE
            // Materializations without a request are sorted too, with NONE as their frame, and
            // then dropped by the mapNotNull below.
            Pair(frame, mat)
        }.sortedWith(
            compareByDescending<Pair<LookmlObjectTypes.HeirarchicalTimeFrame, LookmlObjectTypes.Materialization>> { it.first }
                .thenBy { it.second.request?.groupedFields?.size ?: 0 }
                .thenBy { it.second.tableName },
        )
            .map { it.second }
            .mapNotNull { mat ->
                val request =
                    mat.request
                        ?: return@mapNotNull null
                // Lazy, so this mapping is built only if some materialization condition reaches
                // the filterNot below. Keys that collapse into one time group keep the last
                // condition.
                val queryConditionsByTimeGroup by lazy {
                    queryRequest.conditionDefs.mapKeys { (fieldName, _) ->
                        explore.getField(fieldName).timeGroup ?: fieldName
                    }
                }
                // The materialization's conditions are adjusted towards the query's, so the two
                // plans end up with identical filters where the semantics allow it.
                val ndtConditionDefs =
                    request.conditionDefs.map { (fieldName, ndtConditionDef) ->
                        val queryCondition = queryRequest.conditionDefs[fieldName]
                        // An ungrouped DATE field whose materialization filter string equals the
                        // query's takes the query's condition object. Equal non-null strings mean
                        // that object is non-null.
                        if (ndtConditionDef.filterString != null &&
                            explore.getField(fieldName).type == LookmlObjectTypes.Type.DATE &&
                            ndtConditionDef.filterString == queryCondition?.filterString &&
                            fieldName !in request.groupedFields
                        ) {
                            // an ungrouped date filter matching the query's filter takes the query's condition
                            fieldName to queryCondition
                        } else {
                            fieldName to ndtConditionDef
                        }
                    }
                        .filterNot { (fieldName, ndtConditionDef) ->
                            val field = explore.getField(fieldName)
                            // drop materialization filters that the query's filter is a strict subset of
                            queryConditionsByTimeGroup[field.timeGroup ?: fieldName]
                                ?.let {
                                    FilterTranslator.isStrictSubsetFilter(field, it, ndtConditionDef)
                                }
                                ?: false
                        }
                        .toMap()
                // Only the conditions change; the rest of the materialization's request is used as
                // is.
                val requestForRelNode = request.copy(conditionDefs = ndtConditionDefs)
                // The plan is built with constructRelForRequest, the same path the query takes, so
                // grouping, projections and field ordinals have the same form.
                mat.tableName to
                    prepareRelNodesToMatchForMaterializationOptimize(
                        constructRelForRequest(
                            requestForRelNode,
                            baseRelNode,
                            initialFieldList,
                        ).first,
                        // materializations built for NDTs are not re-transformed
                        !request.forNdt,
                    )
            }
    }

    /**
     * Reduces aggregate functions with Calcite's reduce rule, normalizes like the materialization
     * plans, then removes integer casts over divisions. Materialization plans skip the first and
     * last steps.
     */
    private fun prepareRelForMaterializationSubstitution(
        relNode: RelNode,
        relBuilder: RelBuilder,
    ): RelNode {
        // AGGREGATE_REDUCE_FUNCTIONS rewrites aggregates such as AVG into simpler ones like SUM
        // and COUNT combined in a project.
        val hepProgram =
            HepProgramBuilder()
                .addRuleInstance(CoreRules.AGGREGATE_REDUCE_FUNCTIONS)
                .build()
        val hepPlanner = HepPlanner(hepProgram).apply { setRoot(relNode) }
        // If reduction throws an AssertionError, the unreduced rel is normalized instead of the
        // call failing.
        return prepareRelNodesToMatchForMaterializationOptimize(
            try {
                hepPlanner.findBestExp()
            } catch (e: AssertionError) {
                // keep the unreduced rel if the planner fails on it
                relNode
            },
        )
            .let { removeAvgsCastToIntegers(it, relBuilder) }
    }

    /**
     * Applied bottom-up: each project's input is visited first, then the project is rebuilt with
     * the edited expressions.
     */
    private fun removeAvgsCastToIntegers(
        relNode: RelNode,
        relBuilder: RelBuilder,
    ): RelNode =
        relNode.accept(
            object : RelShuttleImpl() {
                override fun visit(project: LogicalProject): RelNode {
                    val visited = super.visit(project) as LogicalProject
                    // drop integer casts around the divisions that reduced averages turn into
                    val projects = visited.projects.map { rex ->
                        if (rex is RexCall && rex.kind == SqlKind.CAST &&
                            rex.type.sqlTypeName == SqlTypeName.INTEGER &&
                            rex.operands[0].kind == SqlKind.DIVIDE
                        ) {
                            rex.operands[0]
                        } else {
                            rex
                        }
                    }
                    // force is true, so the project is kept even when it becomes an identity, and
                    // the original column names are kept too.
                    return relBuilder.push(visited.input)
                        .project(projects, visited.rowType.fieldNames, true)
                        .build()
                }
            },
        )

    /**
     * Uses Calcite's RelFieldTrimmer to drop columns no parent uses. The root keeps its columns,
     * so renaming by count is possible afterwards.
     */
    private fun trimRel(relNode: RelNode): RelNode {
        val config = frameworkConfig()
        val relBuilder = relBuilderFromConfigAndContext(config, relNode.cluster)
        // A null validator is passed; the trimmer here works only on the rel tree.
        val trimmer = object : RelFieldTrimmer(null, relBuilder) {}
        val trimmedRel = trimmer.trim(relNode)
        // Field names are compared as ordered lists, so any changed name triggers the rename.
        return if (trimmedRel.rowType.fieldNames != relNode.rowType.fieldNames) {
            // trimming may lose the field names, so restore them
            relBuilder.push(trimmedRel)
            relBuilder.rename(relNode.rowType.fieldNames)
            relBuilder.build()
        } else {
            trimmedRel
        }
    }

    /**
     * Shared by the query and each materialization: trim, replace equality-filtered fields with
     * constants, rebuild aggregates, then run the normalizing rules. reTransform false leaves out
     * the project-above-aggregate rule.
     */
    private fun prepareRelNodesToMatchForMaterializationOptimize(
        relNode: RelNode,
        reTransform: Boolean = true,
    ): RelNode {
        val config = frameworkConfig()
        val relBuilder = relBuilderFromConfigAndContext(config, relNode.cluster)
        // Trimming comes first, so the later steps see only the columns that are actually used.
        val trimmedRel = trimRel(relNode)
        var fixedUpRel = maskEqualityToConstants(trimmedRel, relBuilder)
        fixedUpRel = groupInOrder(fixedUpRel, relBuilder)
        return normalizeTypes(fixedUpRel, reTransform, relBuilder)
    }

    /**
     * Rebuilds every LogicalAggregate bottom-up through the builder from its group set and
     * aggregate calls, with group keys listed by ascending ordinal.
     */
    private fun groupInOrder(
        relNode: RelNode,
        relBuilder: RelBuilder,
    ): RelNode {
        val shuttle =
            object : RelShuttleImpl() {
                override fun visit(aggregate: LogicalAggregate): RelNode {
                    val visited = super.visit(aggregate) as LogicalAggregate
                    // rebuild the aggregate with its group keys in ascending field order
                    relBuilder.push(visited.input)
                    // Only groupSet and aggCallList are carried over to the new aggregate.
                    relBuilder.aggregate(
                        relBuilder.groupKey(relBuilder.fields(visited.groupSet.toList().sorted())),
                        visited.aggCallList,
                    )
                    return relBuilder.build()
                }
            }
        return relNode.accept(shuttle)
    }

    /**
     * Rule list shared by preparation (convertLookeryDates false) and the second optimization pass
     * (true). reTransform adds projectAboveAggRule at the end.
     */
    private fun normalizingRuleCollection(
        reTransform: Boolean,
        convertLookeryDates: Boolean,
    ): MutableList<RelOptRule> {
        return mutableListOf<RelOptRule>(
            Normalizing.normalizeFilterRule(htDialect, convertLookeryDates),
            Normalizing.aggOnProjRule(reTransform, htDialect, convertLookeryDates),
            Distillery.aggProjDistillerRule(),
            CustomBloatMergeRule.bloatMergeRule(),
            CoreRules.PROJECT_REMOVE,
        ).also { optRules ->
            if (reTransform) optRules.add(Normalizing.projectAboveAggRule(htDialect))
        }
    }

    /**
     * Runs the normalizing rules to a fixed point, then puts the input's column names back on top,
     * because rules may rename columns.
     */
    private fun normalizeTypes(
        relNode: RelNode,
        reTransform: Boolean,
        relBuilder: RelBuilder,
    ): RelNode {
        val normalizeProgram =
            HepProgramBuilder()
                .addRuleCollection(normalizingRuleCollection(reTransform, false))
                .build()
        val normalizedPlanner =
            HepPlanner(normalizeProgram).apply { setRoot(relNode) }
        // HepPlanner returns the rewritten tree; the original rel is not modified.
        val normalizedPlan = normalizedPlanner.findBestExp()
        relBuilder.push(normalizedPlan)
        // rename requires the same column count, which these rules are expected to keep.
        relBuilder.rename(relNode.rowType.fieldNames)
        return relBuilder.build()
    }

    /**
     * After each LogicalFilter, a column the filter pins to a literal is replaced by that literal.
     * For a condition $2 = 5 AND $0 > 1, the project above is $0, $1, 5 and the remaining columns.
     * Plans that filter the same way then match column for column.
     */
    private fun maskEqualityToConstants(
        trimmedRel: RelNode,
        relBuilder: RelBuilder,
    ): RelNode {
        return trimmedRel.accept(
            object : RelShuttleImpl() {
                override fun visit(filter: LogicalFilter): RelNode {
                    // Children are visited first. The original filter's condition is still read,
                    // because the filter's columns mirror its input and the indexes hold.
                    val visited = super.visit(filter)
                    // fields filtered to equal a constant are replaced by that constant above the filter
                    val constants = RelOptUtil.conjunctions(filter.condition)
                        .filterIsInstance<RexCall>()
                        .filter {
                            // Only input-ref = literal matches; a reversed 5 = $2 is not masked.
                            // If one column is equated to two literals, associate keeps the last.
                            it.kind == SqlKind.EQUALS && it.operands[0] is RexInputRef && it.operands[1] is RexLiteral
                        }
                        .associate { (it.operands[0] as RexInputRef).index to it.operands[1] }
                    // Filters without such equalities are returned with no project added.
                    if (constants.isEmpty()) {
                        return visited
                    }
                    relBuilder.push(visited)
                    // force is true, so the project is created even though every unmasked column
                    // is a plain reference.
                    return relBuilder.project(
                        visited.rowType.fieldList.map { field -> constants[field.index] ?: relBuilder.field(field.index) },
                        visited.rowType.fieldNames,
                        true,
                    ).build()
                }
            },
        )
    }

    /**
     * One expression per non-aggregate field, in fieldNames order. The order must match
     * resetFieldList in constructRelForRequest, because ordinals are taken from that list.
     */
    @Suppress("SwallowedException")
    private fun listOfAllNonAggregateFieldSqls(
        fieldSql: FieldMap,
        relBuilder: RelBuilder,
    ): List<RexNode> {
        return fieldSql.fieldNames.mapNotNull {
            if (fieldSql.lookupField(it).lookmlField.aggregateType != null) {
                null
            } else {
                try {
                    // A field that FieldMap rejects with InvalidField still occupies its slot,
                    // filled by a string literal, so later ordinals do not shift.
                    fieldSql.toNamedRex(it)
                } catch (e: InvalidField) {
                    relBuilder.literal("NULL")
                }
            }
        }
    }

    /**
     * Gathers every row-level predicate: conditions on dimension fields, access filters,
     * sql_always_where, the filter expression and filter fields. Callers AND them all together.
     */
    private fun collectNonAggregateFilters(
        request: Request,
        fieldFilters: List<String>,
        fieldSql: FieldMap,
    ): List<RexNode> {
        // A condition whose field is invalid is dropped instead of failing the request.
        val conditionFilters =
            fieldFilters.map { fieldName ->
                try {
                    val conditionDef = request.conditionDefs[fieldName]
                    fieldSql.toDimensionalConditionRex(fieldName, conditionDef)
                } catch (e: InvalidField) {
                    null
                }
            }
        // Each access filter condition becomes its own predicate. InvalidField is not caught here,
        // so an invalid access-filter field fails the request.
        val accessFilters =
            request.accessFilterConditions.flatMap { (fieldName, conditions) ->
                conditions.map {
                    val conditionDef = it
                    fieldSql.toDimensionalConditionRex(fieldName, conditionDef)
                }
            }
        // Field conditions come first, then access filters, then the optional additions below.
        val nonAggFilters = (conditionFilters.filterNotNull() + accessFilters).toMutableList()
        // sql_always_where is interpreted relative to the request's base view.
        request.sqlAlwaysWhere?.let { sqlAlwaysWhere ->
            nonAggFilters.add(fieldSql.toGlobalConditionRex(request.baseView, sqlAlwaysWhere))
        }
        request.filterExpression?.let { filterExpression ->
            nonAggFilters.add(fieldSql.toFilterExpressionConditionRex(filterExpression))
        }
        // A filter field that returns null adds nothing.
        request.filterFields.forEach { filterFieldName ->
            fieldSql.toFilterFieldConditionRex(filterFieldName)?.let { nonAggFilters.add(it) }
        }
        return nonAggFilters
    }

    // thrown when the base table and join SQL should not be parsed into rels
    internal class LookerShouldNotParse : Exception()

    /**
     * Extends Throwable, not Exception, so catch blocks for Exception do not catch it.
     */
    class InvalidField(fieldName: String) : Throwable("No such field $fieldName")

    /**
     * ExplicitLookerAliasHandlingVisitor rewrites the rel and collects, during the same traversal,
     * the field list and the scan-id-to-alias map; both are read only after accept returns.
     */
    private fun handleExplicitTableAliases(
        request: Request,
        rel: RelNode,
    ): Triple<RelNode, List<String>, Map<Int, String>> {
        val scanShuttle = ExplicitLookerAliasHandlingVisitor(request.activeViewNames)
        return rel.accept(scanShuttle).let { transformed ->
            Triple(transformed, scanShuttle.initialFieldList, scanShuttle.relIdToAliasMap)
        }
    }

    /**
     * Assembles the FROM clause text: base table, then each active join in dependency order. With
     * assumeWillBeParsed, it is prefixed with SELECT * FROM, so Calcite can parse it as a query.
     */
    private fun baseTableAndJoinSql(
        request: Request,
        assumeWillBeParsed: Boolean,
    ): String {
        // buildString returns the text; with no active joins it is just the table name, prefixed
        // only when parsing.
        return buildString {
            if (assumeWillBeParsed) {
                append("SELECT * FROM ")
            }
            append(request.tableName)
            // Dependency order lets a join's ON clause refer to views joined before it.
            request.dependencyOrderedJoins.forEach { join ->
                if (!join.on) {
                    return@forEach
                }
                // Custom join SQL is appended verbatim on its own line, without type, alias or ON.
                if (join.sql != null) {
                    append("\n")
                    append(join.sql)
                } else {
                    append("\n")
                    val relType = join.type.toString().lowercase(Locale.getDefault())
                    append(htDialect.sqlJoinType(relType))
                    append(" ")
                    append(htDialect.sqlTableAlias(join.table, join.viewName))
                    // CROSS joins get no ON clause; any other type without sqlOn also gets none.
                    if (join.type != LookmlObjectTypes.JoinType.CROSS) {
                        join.sqlOn?.let { sqlOn ->
                            append(" ON ")
                            append(sqlOn)
                        }
                    }
                }
            }
        }
    }

    /**
     * A fresh builder with its own cluster from config, with the metadata supplier set as in
     * relBuilderFromConfigAndContext.
     */
    private fun relBuilderWithOurSupplier(config: FrameworkConfig) =
        RelBuilder
            .create(config).apply {
                cluster.setMetadataQuerySupplier { RelMetadataQuery.instance() }
            }

    /**
     * Carries the scan found by findFirstScan out of a traversal; it is used for control flow, not
     * to report errors.
     */
    internal class FoundScan(val scan: TableScan) : Exception()

    /**
     * Delegates to Calcite's default type system except for ragged unions. The framework config
     * and the connection properties both name it.
     */
    object CustomRelDataSystemForParse : RelDataTypeSystem by RelDataTypeSystem.DEFAULT {
        /**
         * With true, a union or CASE of CHAR literals of different lengths, such as 'a' and 'abc',
         * gets VARCHAR instead of blank-padded CHAR.
         */
        override fun shouldConvertRaggedUnionTypesToVarying(): Boolean {
            return true
        }
    }

    /**
     * Returns a parsed join tree only when parsing is allowed and the parsed plan is plain joins
     * of schema tables, with one join per active request join. Every other case, including known
     * parse failures, returns the literal FROM text wrapped in an AsIsRel.
     */
    private fun baseTableAndJoinRelNode(
        request: Request,
        config: FrameworkConfig,
    ): RelNode {
        val relBuilder = relBuilderWithOurSupplier(config)
        val planner = Frameworks.getPlanner(config)
        // Checked before any parsing. A missing schema, materializations with outer joins, or
        // case-sensitive quoting problems skip the parser entirely.
        return if (request.shouldNotParseSql() ||
            schema == null ||
            avoidSqlParseForMaterializationOpt(request) ||
            avoidSqlParseForCaseQuoting(request)
        ) {
            asIsRelForRequestJoinNodes(request, baseTableAndJoinSql(request, false), relBuilder)
        } else {
            // Calcite's Planner must be driven in order: parse, validate, then rel. Calling them
            // out of order is rejected.
            try {
                val fromSql = baseTableAndJoinSql(request, true)
                // The text being parsed comes from the request's table and join SQL.
                val originalTableAndJoinNode = planner.parse(fromSql)
                val validatedNode = planner.validate(originalTableAndJoinNode)

                // A WITH anywhere in the validated tree aborts parsing through
                // LookerShouldNotParse, which the catch below turns into an as-is rel.
                validatedNode.accept(
                    object : SqlShuttle() {
                        override fun visit(call: SqlCall): SqlNode? {
                            if (call.kind == SqlKind.WITH) {
                                throw LookerShouldNotParse()
                            }
                            return super.visit(call)
                        }
                    },
                )
                // SELECT * converts to a Project on top, which is stripped at the end when the
                // join checks pass.
                val rel = planner.rel(validatedNode).rel as Project
                rel.accept(
                    object : RelShuttleImpl() {
                        override fun visit(scan: TableFunctionScan): RelNode {
                            // the parse resolved to something other than plain tables
                            throw LookerShouldNotParse()
                        }
                    },
                )
                // Counts are taken over the whole converted tree, including joins or unions hidden
                // inside views or subqueries.
                val (countOfJoins, countOfUnions) = countJoinsAndUnions(rel)

                // Any union sends the request back to literal SQL.
                if (countOfUnions > 0) {
                    return asIsRelForRequestJoinNodes(
                        request,
                        baseTableAndJoinSql(request, false),
                        relBuilder,
                    )
                } else if (countOfJoins != request.joins.count { it.on }) {
                    // A join count that differs from the number of active request joins means the
                    // parsed tree cannot be mapped to views one-to-one.
                    return asIsRelForRequestJoinNodes(
                        request,
                        baseTableAndJoinSql(request, false),
                        relBuilder,
                    )
                } else {
                    // Only the top project is removed, and only when it is a trivial pass-through
                    // of its input.
                    ProjectRemoveRule.strip(rel)
                }
            } catch (e: Exception) {
                // Parse, validation, nested-type and explicit no-parse errors fall back to literal
                // SQL. Other exceptions fall back only when their message matches one of two
                // phrases.
                when (e) {
                    is SqlParseException,
                    is ValidationException,
                    is NestedTypesUnsupported,
                    is LookerShouldNotParse,
                    -> {
                        asIsRelForRequestJoinNodes(request, baseTableAndJoinSql(request, false), relBuilder)
                    }
                    else -> {
                        // The message is lowercased with the default locale before matching, so
                        // the match ignores case.
                        if (e.message?.lowercase(Locale.getDefault())?.contains("failed to encode") == true ||
                            e.message?.lowercase(Locale.getDefault())?.contains("while converting") == true
                        ) {
                            asIsRelForRequestJoinNodes(request, baseTableAndJoinSql(request, false), relBuilder)
                        } else {
                            throw e
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: in a case-sensitive dialect, a view named Orders fails the lowercase pattern, and
     * quoting changes it. The method returns true, and the FROM clause is kept as text.
     */
    private fun avoidSqlParseForCaseQuoting(request: Request): Boolean {
        // in case sensitive dialects, view names that are not plain lower case identifiers
        // and would be quoted are not parsed
        return if (dialect.isCaseSensitive) {
            request.activeViewNames.any {
                !it.matches(ALL_LOWER_IDENTIFIER_REGEX) && dialect.quoteIdentifier(it) != it
            }
        } else {
            false
        }
    }

    /**
     * Counts LogicalJoin and LogicalUnion nodes at every depth; the overrides call super so
     * traversal continues below each one.
     */
    private fun countJoinsAndUnions(relNode: RelNode): Pair<Int, Int> {
        val counter = object : RelShuttleImpl() {
            var joinCounter = 0
            var unionCounter = 0

            override fun visit(join: LogicalJoin): RelNode {
                joinCounter++
                return super.visit(join)
            }

            override fun visit(union: LogicalUnion): RelNode {
                unionCounter++
                return super.visit(union)
            }
        }
        relNode.accept(counter)
        return Pair(counter.joinCounter, counter.unionCounter)
    }

    /**
     * True when the explore has any materialization and some active join is not INNER; such
     * requests keep their FROM clause as text.
     */
    private fun avoidSqlParseForMaterializationOpt(request: Request) =
        explore.materializations.isNotEmpty() &&
            request.joins.any { it.type != LookmlObjectTypes.JoinType.INNER && it.on }

    /**
     * Builds a new config on every call. The lexical policy follows the dialect name, and the
     * default schema is set only when one exists.
     */
    private fun frameworkConfig(): FrameworkConfig {
        // Two dialect names map to their own lexical rules; every other dialect parses with MySQL
        // lexing.
        val dialectLex =
            when (htDialect.dialectName()) {
                "oracle" -> Lex.ORACLE
                "mssql_2008" -> Lex.SQL_SERVER
                else -> Lex.MYSQL
            }
        val parserConfig =
            LookerConfigs.PARSER_CONFIG.withLex(dialectLex)
        val relBuilderConfig = LookerConfigs.BUILDER_CONFIG
        // A negative bloat keeps the SQL-to-rel converter's builder from merging projects.
        val relConverterConfig =
            SqlToRelConverter.config().withRelBuilderConfigTransform { it.withBloat(-1) }
        // The same type system is also registered as a connection property by class name, for code
        // that reads it from connection config rather than from the framework.
        val connConfig =
            CalciteConnectionConfigImpl.DEFAULT.set(
                CalciteConnectionProperty.TYPE_SYSTEM,
                CustomRelDataSystemForParse::class.java.name,
            )
        // The builder config and connection config go into the planner context, where
        // RelBuilder.proto and Calcite's preparation look them up.
        val context = Contexts.of(relBuilderConfig, connConfig)
        // defaultSchema is set only for a non-null schema, so a schema-less visitor has no tables
        // to resolve.
        return Frameworks.newConfigBuilder()
            .typeSystem(CustomRelDataSystemForParse)
            .parserConfig(parserConfig)
            .sqlToRelConverterConfig(relConverterConfig)
            .context(context)
            .apply {
                if (schema != null) {
                    defaultSchema(schema)
                }
            }
            .build()
    }

    /**
     * A named table holding only a row type. It lets AsIsRel behave as a TableScan without data
     * behind it.
     */
    class VirtualRelOptTable(
        relOptSchema: RelOptSchema,
        tableName: String,
        rowType: RelDataType,
    ) : RelOptAbstractTable(relOptSchema, tableName, rowType)

    // a stand-in scan whose SQL is rendered as is rather than generated from its input
    class AsIsRel(
        val input: RelNode,
        val originalTableAndJoinNode: SqlNode,
        relOptSchema: RelOptSchema,
        materializedTableName: String? = null,
    ) : TableScan(
        input.cluster,
        input.traitSet.default,
        emptyList(),
        VirtualRelOptTable(
            relOptSchema,
            materializedTableName ?: Dialects.dropabbleImplicitTableAlias,
            input.rowType,
        ),
    )

    /**
     * Builds a placeholder tree whose row type lists every field of the base view and each joined
     * view. The SQL rendered for it is the literal FROM text passed in.
     */
    private fun asIsRelForRequestJoinNodes(
        request: Request,
        underlyingTableScanSql: String,
        relBuilder: RelBuilder,
    ): RelNode {
        /**
         * Every placeholder column is typed unknown, since no real column types are known without
         * parsing.
         */
        val anyType = relBuilder.typeFactory.createUnknownType()
        /**
         * Built from all request joins, including inactive ones, so a view's join type is found no
         * matter whether the join is on.
         */
        val joinViewMap = request.joins.associateBy { it.viewName }
        /**
         * A column-typed VALUES aliased by the view name, so fields can be referenced as
         * view.field as in the real join.
         */
        val valuesFromView = { view: LookmlObjectTypes.View ->
            val fieldNames = view.fields.map { it.name }
            relBuilder.values(relBuilder.typeFactory.createStructType(fieldNames.map { anyType }, fieldNames))
            relBuilder.`as`(view.name)
        }
        /**
         * The base view is pushed first and becomes the left side of the first join.
         */
        valuesFromView(explore.baseView)
        /**
         * Follows explore.views order, skipping the internal __turtle_looks view and any view
         * without a request join.
         */
        explore.views.forEach lit@{ view ->
            if (view.name == "__turtle_looks") {
                return@lit
            }
            joinViewMap[view.name]?.let { join ->
                valuesFromView(view)
                // Joins on TRUE, with the request join type mapped to Calcite; the real ON
                // condition lives only in the literal SQL.
                relBuilder.join(Calcite.joinTypeToCalcite(join.type), relBuilder.literal(true))
            }
        }
        /**
         * The join of VALUES placeholders is kept as the AsIsRel's input; the text rendered in SQL
         * is underlyingTableScanSql.
         */
        return asIsRel(relBuilder.build(), underlyingTableScanSql)
    }

    /**
     * The SqlNode prints underlyingTableScanSql (for a materialization, its table name) as literal
     * text and has no operands.
     */
    private fun asIsRel(
        relNode: RelNode,
        underlyingTableScanSql: String,
        materializedTableName: String? = null,
    ): RelNode {

        // Built at SqlParserPos.ZERO, since this node has no position in any parsed text.
        val originalTableAndJoinNode1 =
            SqlVisitorAsIsRelOriginalTableAndJoinNode1(materializedTableName, underlyingTableScanSql, SqlParserPos.ZERO)
        return AsIsRel(
            relNode,
            originalTableAndJoinNode1,
            relOptSchema(),
            materializedTableName,
        )
    }

    /**
     * Convenience wrapper that drops everything but the SQL text.
     */
    fun sql(request: Request): String {
        return sqlWithMaterializationsUsed(request).sql
    }

    /**
     * Runs rel() with materializations on, unparses with the custom converter, and writes the
     * unused-materialization explanations above the SQL.
     */
    fun sqlWithMaterializationsUsed(request: Request): SqlWithOptimizationResult {
        val (relNode, materializationsUsed, materializationsUnusedWithExplanations, viewsUsed) = rel(request)
        val sqlNode = relToSqlNode(relNode)
        val sql = writePrettySql(sqlNode, materializationsUnusedWithExplanations)
        return SqlWithOptimizationResult(sql, materializationsUsed, viewsUsed)
    }

    /**
     * The custom converter also receives htDialect; the plain RelToSqlConverter uses only the
     * Calcite dialect.
     */
    fun relToSqlNode(
        relNode: RelNode,
        withCustomConverter: Boolean = true,
    ): SqlNode {
        // asStatement turns the converter's result into one complete SQL statement.
        val converter = if (withCustomConverter) {
            CustomizedSqlConverter(this.dialect, this.htDialect)
        } else {
            RelToSqlConverter(this.dialect)
        }
        return converter.visitRoot(relNode).asStatement()
    }

    /**
     * Tall folding puts each SELECT, GROUP BY, ORDER BY and FROM item on its own line, and every
     * clause ends its line.
     */
    fun sqlNodeToSQL(sqlNode: SqlNode): String {
        val config =
            SqlPrettyWriter.config()
                .withDialect(dialect)
                .withClauseEndsLine(true)
                .withSelectListExtraIndentFlag(false)
                .withSelectFolding(SqlWriterConfig.LineFolding.TALL)
                .withGroupByFolding(SqlWriterConfig.LineFolding.TALL)
                .withOrderByFolding(SqlWriterConfig.LineFolding.TALL)
                .withFromFolding(SqlWriterConfig.LineFolding.TALL)
        val writer = SqlPrettyWriter(config)
        sqlNode.unparse(writer, 0, 0)
        return writer.toSqlString().sql
    }

    /**
     * Explanations come out in the map's iteration order, each as one line starting with -- and
     * before the SQL, so the output stays valid SQL.
     */
    private fun writePrettySql(
        sqlNode: SqlNode,
        materializationsUnusedWithExplanations: Map<String, String>,
    ): String {
        val sql = sqlNodeToSQL(sqlNode)
        val sb = StringBuilder()
        // The view-name keys are not written; the text carries the view name in its prefix.
        materializationsUnusedWithExplanations.forEach { (_, v) ->
            sb.append("-- ")
            sb.append(v)
            sb.append("\n")
        }
        sb.append(sql)
        return sb.toString()
    }

    /**
     * Public result of sqlWithMaterializationsUsed; unused-materialization explanations are not
     * part of it.
     */
    data class SqlWithOptimizationResult(
        val sql: String,
        val materializationsUsed: Collection<String>,
        val viewsUsed: Collection<String>,
    )

    /**
     * Helpers and patterns that need no instance state.
     */
    companion object {
        /**
         * Resolves each sort field to its column by position in allFieldsInSelect, then fixes null
         * ordering to what the dialect uses by default for that direction. If the dialect puts
         * nulls last for ascending, an ASC field becomes nullsLast(field).
         */
        fun nodesForSortFields(
            resultsSortFields: List<LookmlObjectTypes.SortField>,
            relBuilder: RelBuilder,
            allFieldsInSelect: List<String>,
            dialect: SqlDialect,
        ): List<RexNode> {
            return resultsSortFields.map { sortField ->
                val e = relBuilder.field(allFieldsInSelect.indexOf(sortField.field))
                // direction2 is used only to ask the dialect for its default null placement.
                val direction2 =
                    when (sortField.direction) {
                        LookmlObjectTypes.Direction.ASC -> RelFieldCollation.Direction.ASCENDING
                        LookmlObjectTypes.Direction.DESC -> RelFieldCollation.Direction.DESCENDING
                    }
                val e2 =
                    when (sortField.direction) {
                        LookmlObjectTypes.Direction.ASC -> e
                        LookmlObjectTypes.Direction.DESC -> relBuilder.desc(e)
                    }
                // UNSPECIFIED leaves the null order out of the sort key.
                when (dialect.defaultNullDirection(direction2)) {
                    RelFieldCollation.NullDirection.FIRST -> relBuilder.nullsFirst(e2)
                    RelFieldCollation.NullDirection.LAST -> relBuilder.nullsLast(e2)
                    RelFieldCollation.NullDirection.UNSPECIFIED -> e2
                }
            }
        }

        // HLL accumulations are rolled up by combining them
        fun getNonStandardRollup(aggFunction: SqlAggFunction?): SqlAggFunction? {
            // Every other function, and a null argument, gets null.
            return if (aggFunction == Calcite.HLL_ACCUMULATE) {
                Calcite.HLL_COMBINE
            } else {
                null
            }
        }

        /**
         * Lowercase letters, digits and underscore, at least one character. order_items2 matches;
         * Orders and the empty string do not.
         */
        val ALL_LOWER_IDENTIFIER_REGEX = "^[a-z0-9_]+\$".toRegex()

        /**
         * The double-quote alternative comes first and is greedy. a.b.c gives a, b and c, and a
         * quoted run that contains dots stays in one part with its quotes.
         */
        val schemaPartsExtractRegex = "(?:\".*\"|[^.]+)".toRegex()
    }
}
