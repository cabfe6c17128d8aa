/*
 * Parses a Liquid template once, at construction, and keeps the built node tree so it can be
 * rendered many times. The library's default tags and filters are extended with the extra ones,
 * and "date" is replaced with StrftimeDate. Extra tags with no end tag in the text are closed
 * before parsing. One visitor then builds the nodes. The reference-scanning visitor also records
 * every variable lookup chain in references. A custom or default visitor records none.
 */
package com.valdavio.liquid

import com.valdavio.liquid.filters.StrftimeDate
import liqp.ParseSettings
import liqp.ProtectionSettings
import liqp.RenderSettings
import liqp.Template
import liqp.TemplateContext
import liqp.exceptions.LiquidException
import liqp.filters.Filter
import liqp.nodes.LNode
import liqp.nodes.LookupNode
import liqp.parser.v4.NodeVisitor
import liqp.tags.Tag
import liquid.parser.v4.LiquidParser
import org.antlr.v4.runtime.tree.ParseTree

class LiquidTemplate(
    templateString: String,
    additionalFilters: List<Filter> = emptyList(),
    additionalTags: List<Tag> = emptyList(),
    findReferences: Boolean = true,
    customVisitorCls: Class<out NodeVisitor>? = null
) {
    /**
     * Extra tags are added here by name in init, so an extra tag with a built-in name replaces it.
     */
    private val tags: MutableMap<String, Tag> = Tag.getTags()
    private val filters: MutableMap<String, Filter> = Filter.getFilters()
    
    private val parseSettings = ParseSettings.Builder().build()
    
    private val liquidTemplate: Template
    private val root: ParseTree
    private val parsedTree: LNode
    val references: List<LookupChain>

    init {
        additionalTags.forEach { t -> tags[t.name] = t }
        additionalFilters.forEach { f -> filters[f.name] = f }
        // This is set after the extra filters, so an extra filter named "date" is always
        // overwritten.
        filters["date"] = StrftimeDate()

        // For an extra tag "cache", the text "{% cache x %}body" becomes "{% cache x %}{% endcache
        // %}body" because no "{% endcache" appears anywhere in the text.
        try {
            // liqp 0.7.9 lets any tag take a block up to the next {% end... %} of any name, so an extra
            // tag that the template never ends is closed right after itself.
            val closedTemplate = additionalTags.map { it.name }.filter { !Regex("\\{%-?\\s*end$it\\b").containsMatchIn(templateString) }
                .fold(templateString) { text, name -> Regex("\\{%-?\\s*$name\\b.*?%}").replace(text) { it.value + "{% end$name %}" } }
            liquidTemplate = Template.parse(closedTemplate, parseSettings)
        } catch (e: LiquidException) {
            // Only LiquidException is wrapped; callers see LiquidParseException with the original
            // as its cause.
            throw LiquidParseException("Liquid parse exception: " + e.message, e)
        }
        root = liquidTemplate.parseTree

        if(findReferences) {
            if (customVisitorCls != null) {
                // findReferences defaults to true, so a caller passing a custom visitor must also
                // pass false.
                throw AssertionError("Cannot both require references to be collected and customize the parse tree")
            }
            val visitor = ReferenceScanningNodeVisitor(tags, filters, parseSettings)
            this.parsedTree = visitor.visit(root) as LNode
            // The visitor has walked the whole tree at this point, so the list holds every lookup
            // it met.
            this.references = visitor.lookups
        } else {
            // A custom visitor that cannot be instantiated as a NodeVisitor falls back to the default one
            val visitor: NodeVisitor = customVisitorCls?.declaredConstructors
                ?.first()
                ?.newInstance(tags, filters, parseSettings) as? NodeVisitor
                ?: NodeVisitor(tags, filters, parseSettings)
            // The custom visitor is built through its first declared constructor with tags,
            // filters and parseSettings.
            this.parsedTree = visitor.visit(root) as LNode
            this.references = emptyList()
        }
    }

    sealed class Reference {
        data class DynamicReference(val text: String): Reference()
        data class StaticReference(val identifier: Any?): Reference()
    }

    /**
     * For a.b["c"], identifier is "a" and chain is [StaticReference("b"), StaticReference("c")].
     */
    data class LookupChain(val identifier: String, val chain: List<Reference>)

    /**
     * A null render result gives an empty string.
     */
    fun render(context: TemplateContext): String =
        parsedTree.render(context)?.toString() ?: ""

    companion object {
        /**
         * The map supplies the template variables; all settings use their builder defaults.
         */
        fun contextFromMap(map: Map<String, Any>): TemplateContext {
            return TemplateContext(
                ProtectionSettings.Builder().build(),
                RenderSettings.Builder().build(),
                ParseSettings.Builder().build(),
                map,
            )
        }
    }

    private class ReferenceScanningNodeVisitor: NodeVisitor {
        constructor(tags: Map<String, Tag>, filters: Map<String, Filter>, parseSettings: ParseSettings) : super(tags, filters, parseSettings)

        private val _lookups = mutableListOf<LookupChain>()
        val lookups: List<LookupChain>
            get() = _lookups

        /**
         * Records the chain, then delegates to the parent, so the returned node is unchanged. A
         * lookup appearing twice is recorded twice.
         */
        override fun visitLookup_id_indexes(ctx: LiquidParser.Lookup_id_indexesContext): LookupNode {
            val identifier = ctx.id().text
            val chain: List<Reference> = ctx.index().map { index ->
                if (index.Dot() != null) {
                    Reference.StaticReference(index.id2().text)
                } else {
                    // At this point, we have - a lookup into an arbitrary expression (or a simple variable)
                    val expr = index.expr()
                    // An index that is not a single term, such as an operator expression, is kept
                    // only as its source text.
                    if (expr !is LiquidParser.Expr_termContext) {
                        // do not try to spoon-feed this
                        Reference.DynamicReference(expr.text)
                    } else {
                        val term = expr.term()
                        // String terms drop their first and last characters, the quotes, so ["x"]
                        // gives "x". Number text that fails conversion gives
                        // StaticReference(null).
                        when (term) {
                            is LiquidParser.Term_StrContext -> Reference.StaticReference(term.text.substring(1, term.text.length - 1))
                            is LiquidParser.Term_NilContext -> Reference.StaticReference(null)
                            is LiquidParser.Term_TrueContext -> Reference.StaticReference(true)
                            is LiquidParser.Term_FalseContext -> Reference.StaticReference(false)
                            is LiquidParser.Term_DoubleNumContext -> Reference.StaticReference(term.DoubleNum().text.toDoubleOrNull())
                            is LiquidParser.Term_LongNumContext -> Reference.StaticReference(term.LongNum().text.toLongOrNull())
                            else -> Reference.DynamicReference(term.text)
                        }
                    }
                }
            }
            _lookups.add(LookupChain(identifier, chain))

            return super.visitLookup_id_indexes(ctx)
        }
    }
}
