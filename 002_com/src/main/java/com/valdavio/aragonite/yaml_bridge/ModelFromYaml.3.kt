/*
 * Defines a Model over a map of memoized explores, keyed by explore name. blankExplore builds a
 * shell Explore that takes its properties from an ExploreDef but has no fields. The shell carries
 * the errors gathered while it was built into both prepareQuery and validate.
 * expectMemoizedExplore only checks whether a name is a key in the map.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.interfaces.Pivoter
import com.valdavio.aragonite.interfaces.PreparedQuery
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.lookml_common.LookmlObjectTypes

@Suppress("detekt:LongMethod")
internal class ModelFromYaml(
    private val memoizedExploreMap: Map<String, LookmlExplore>,
    private val name: String
) : Model {
    /**
     * Returns an anonymous Explore that delegates ExploreProperties to exploreDef. It captures
     * errorCollector and reads it each time prepareQuery or validate runs, not when the shell is
     * built.
     */
    private fun blankExplore(
        errorCollector: LookmlErrorCollectorImpl,
        exploreName: String,
        exploreDef: ExploreDef,
        devMode: Boolean
    ): Explore {
        return object : Explore, ExploreProperties by exploreDef {
            /**
             * The getter returns the enclosing ModelFromYaml instance, so the shell reports the
             * model that created it.
             */
            override val model: Model
                get() = this@ModelFromYaml

            override val name: String = exploreName

            override val exploreFileAndLineNumber: LookmlErrorCollector.FileAndLineNumber =
                exploreDef.fileAndLineNum

            override val devMode = devMode

            override fun prepareQuery(
                params: QueryParams,
                internalParams: QueryInternalParameters,
                lexpHandler: LexpHandler,
                informationSchema: LookmlObjectTypes.InformationSchema?,
                pivoter: Pivoter?
            ): PreparedQuery {
                // Carries the errors collected while building this explore into the query
                val noOpCollector = LookmlErrorCollectorImpl()
                // A new collector is made on every call, so merging never adds entries to the
                // shared errorCollector.
                noOpCollector.mergeUpstreamErrors(errorCollector.toUpstreamErrors())
                return BlankExplorePrepareQuery(noOpCollector)
            }

            override fun validate(internalParams: QueryInternalParameters): LookmlErrorCollector.UpstreamLookmlErrors {
                // These are the errors from creating this explore, not from validating it
                return errorCollector.toUpstreamErrors()
            }

            /**
             * Returns null for every name, because the shell has no fields; lookupField below
             * throws instead.
             */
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
             * Every user can access the explore itself, but fieldIsAccessible is false for any
             * name, which matches the empty field set.
             */
            override fun isAccessible(userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>) = true

            override fun fieldIsAccessible(
                fieldName: String,
                userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>
            ) = false

            /**
             * Each access returns a new, empty error set; the errors from building the shell come
             * through validate instead.
             */
            override val exploreDefErrors: LookmlErrorCollector.UpstreamLookmlErrors
                get() = LookmlErrorCollectorImpl.UpstreamErrorsImpl(emptyList(), emptyList())
        }
    }

    /**
     * Checks map keys only; the stored explore values are not inspected.
     */
    fun expectMemoizedExplore(exploreName: String): Boolean {
        return memoizedExploreMap.contains(exploreName)
    }
}
