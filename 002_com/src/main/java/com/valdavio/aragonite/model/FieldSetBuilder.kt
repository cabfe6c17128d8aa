package com.valdavio.aragonite.model

import com.valdavio.aragonite.Aragonite

/**
 * Resolves named sets and views of the explore into flat lists of qualified field names. Keys in
 * aliasedViewMap are the names that set references are resolved against.
 */
class FieldSetBuilder(private val aliasedViewMap: Map<String, Aragonite.ViewLike>) {
    private val setDefs = mutableMapOf<String, List<String>>()

    /**
     * Sets are stored under "view.set", e.g. set "detail" of view "orders" becomes
     * "orders.detail". A later view with the same key overwrites the earlier definition.
     */
    fun addSetsFromView(viewName: String, view: LookmlView) {
        view.sets?.forEach { (setName, elements) ->
            setDefs["$viewName.$setName"] = elements
        }
    }

    /**
     * Build the field set for a given list of field names, set names, and
     * or exclusions.
     *
     * @param setList List of field names, set names, or exclusions
     * @param viewNameContext Name of view in context. Used to infer view
     * names of field and set names.
     * @param alreadyBuiltMap Mutable map of sets already built. This is
     * modified in-place if any new sets are built.
     * @param setStack Stack of sets being built, to identify cycles. Note
     * that this is a stack of sets by name, not by definition list.
     * @param withoutSets Set names to ignore, particularly sets
     * that need to be in the stack, in which case we return []
     *
     * @return Field list for NON-set fields
     */
    private fun computeSet(
            setList: List<String>,
            viewNameContext: String,
            alreadyBuiltMap: MutableMap<String, FieldSet>,
            setStack: Set<String> = setOf(),
            withoutSets: Set<String>? = null
    ): List<String> {
        fun computeSetForQualifiedSetName(qualifiedSetName: String) =
            when {
                qualifiedSetName == "ALL_FIELDS" ->
                    computeAllIncludedFields(alreadyBuiltMap)
                // A view referencing itself with a star ("orders*" inside "orders") yields every
                // field in its fieldMap. It does not re-read its own include/exclude list, so this
                // does not recurse.
                qualifiedSetName == viewNameContext ->
                    aliasedViewMap.getValue(viewNameContext).fieldMap.keys.toList()
                withoutSets?.contains(qualifiedSetName) == true -> listOf<String>()
                // A set already on the stack is a cycle. It is rebuilt with every set on the stack
                // ignored, so any reference back into the cycle contributes no fields.
                qualifiedSetName in setStack ->
                    buildSet(qualifiedSetName, alreadyBuiltMap, setStack, withoutSets = setStack)
                else -> buildSet(qualifiedSetName, alreadyBuiltMap, setStack)
            }

        return computeSetWith(setList, viewNameContext, aliasedViewMap, ::computeSetForQualifiedSetName)
    }

    /**
     * Each view is built with a fresh stack, and the result is the concatenation of every view's
     * field list.
     */
    private fun computeAllIncludedFields(alreadyBuiltMap: MutableMap<String, FieldSet>) =
            aliasedViewMap.keys.flatMap { viewName -> buildSet(viewName, alreadyBuiltMap, setOf()) }

    private fun buildSet(
            setName: String,
            alreadyBuiltMap: MutableMap<String, FieldSet>,
            setStack: Set<String> = setOf(),
            withoutSets: Set<String>? = null
    ): List<String> {
        // A cached result is returned even if the caller passes a different stack or withoutSets.
        if (setName in alreadyBuiltMap) return alreadyBuiltMap[setName]!!.fieldList
        val setList: List<String>
        val viewNameContext: String
        val viewWithName = aliasedViewMap[setName]
        if (viewWithName != null) {
            // If setName is not an explicitly defined set but rather a view name,
            // the definition is the view's include/exclude list, or else all its fields
            setList = viewWithName.fieldsIncludeExcludeList ?: viewWithName.fieldMap.keys.toList()
            viewNameContext = viewWithName.name
        } else {
            // An unknown set name resolves to no fields and is not cached.
            val setDef = setDefs[setName] ?: return listOf<String>()
            setList = setDef
            // Explicit set names always have the "view.set" form given by addSetsFromView. The
            // view part becomes the context for unqualified members. The assert only runs when
            // assertions are enabled.
            val splitSet = setName.split('.')
            assert(splitSet.size == 2)
            viewNameContext = splitSet.first()
        }

        val finalDereferencedSet = computeSet(
                setList,
                viewNameContext,
                alreadyBuiltMap,
                setStack = setStack + setName,
                withoutSets = withoutSets)

        // A result built while some sets were ignored is partial, so it is only cached for a
        // normal build.
        if (withoutSets == null) {
            alreadyBuiltMap[setName] = FieldSet(finalDereferencedSet)
        }
        return finalDereferencedSet
    }

    // May be problematic if original set defs can be redefined over time,
    // as this would not capture them
    fun buildSetsAndComputeFields(
            exploreName: String,
            exploreFieldsIncludeExcludeList: List<String>?
    ): Pair<List<String>, Map<String, FieldSet>> {
        val built = mutableMapOf<String, FieldSet>()
        setDefs.keys.forEach { setName -> buildSet(setName, built, setOf()) }
        aliasedViewMap.keys.forEach { viewName -> buildSet(viewName, built, setOf()) }
        // With no include/exclude list, the explore gets "ALL_FIELDS*", i.e. every field of every
        // view.
        val exploreFieldsNormalized = exploreFieldsIncludeExcludeList ?: listOf("ALL_FIELDS*")
        val computedExploreFields = computeSet(exploreFieldsNormalized, exploreName, built)
        return Pair(computedExploreFields, built)
    }

    companion object {
        /**
         * Dereference sets and convert to field list.
         *
         * @param setList List of field names, set names, or exclusions
         * @param viewNameContext Name of view in context. Used to infer full
         *  field names from unqualified names. May be null in places where
         *  context view is unknown.
         * @param viewMap View name to view definition map
         * @param dereferencer Function that accepts a qualified set name, uses it
         *  to fetch the set's list of fields, computes the dereferenced and
         *  cleaned field list, and returns it.
         *
         * @return Cleaned list of fields, with exclusions removed
         */
        fun computeSetWith(setList: List<String>,
                           viewNameContext: String?,
                           viewMap: Map<String, Aragonite.ViewLike>,
                           dereferencer: (String) -> List<String>
        ): List<String> {
            // remove empties
            val setListClean = setList.filter { it.isNotEmpty() }
            // separate into allowances and exceptions
            val (blackList, whiteList) = setListClean.partition { it.first() == '-' }

            // In context "orders": "id" becomes "orders.id"; "users*" (a view) becomes the set
            // "users"; "detail*" becomes the set "orders.detail"; "ALL_FIELDS*" stays as is.
            fun dereference(element: String, forRejection: Boolean = false): List<String> {
                // dereference a set definition with optional *, excluding the leading '-' if present.
                // if the "element" has a dot in it, it is a qualified *field*
                // element like "dep_foo.bar" and should pass through without qualification.
                // otherwise, if viewNameContext is given, prepend it.
                // if viewNameContext is null, just pass it through.

                val isStar = element.last() == '*'
                val elementClean = if (isStar) element.dropLast(1) else element
                val fullElementName: String? = when {
                    '.' in elementClean -> elementClean
                    // We only qualify field names implicitly if they were written
                    // unqualified and they are not intended to be prefixes
                    (elementClean !in viewMap && elementClean != "ALL_FIELDS") || !isStar ->
                        viewNameContext?.let { "$it.$elementClean" }
                    else -> elementClean
                }
                // if viewNameContext is null, do not qualify:
                return when {
                    // Without a context, unqualified names pass through bare and are never
                    // dereferenced.
                    fullElementName == null -> listOf(elementClean)
                    // if the element is a set name, dereference it
                    isStar -> dereferencer(fullElementName)
                    // if it's a field, just put it back in the returned list
                    else -> {
                        // Every non-star name reaching here contains a dot, so the view name is
                        // the text before the first dot.
                        val viewName = fullElementName.substring(0, fullElementName.indexOf('.'))
                        val internallyCreatedField = viewMap[viewName]?.fieldMap?.get(fullElementName)?.internallyCreatedField
                        // Excluding a field also excludes the field created internally for it,
                        // qualified with the same view.
                        if (forRejection && internallyCreatedField != null) {
                            val internallyCreatedFieldName =
                                    LookmlExplore.qualifiedName(internallyCreatedField, viewName)
                            listOf(fullElementName, internallyCreatedFieldName)
                        } else listOf(fullElementName)
                    }
                }
            }

            val dereferencedAllowedList = whiteList.flatMap(::dereference)
            val dereferencedRejectionList = blackList.flatMap {
                // drop the leading '-' and dereference as a rejection
                if (it.isEmpty()) listOf<String>() else dereference(it.drop(1), true)
            }

            // return "cleaned" field list:
            return dereferencedAllowedList - dereferencedRejectionList
        }
    }
}
