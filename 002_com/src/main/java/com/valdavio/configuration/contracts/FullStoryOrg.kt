/*
 * Holds the FullStory org value read from a hierarchical configuration; the private constructor
 * leaves create as the only way to build one.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class FullStoryOrg private constructor(val value: String) {

    companion object {

        private const val KLASS_KEY = "full_story_org"
        private const val VALUE_KEY = "value"

        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = ""
        ): FullStoryOrg {
            // The full_story_org section key is joined with the caller's prefix here, and value is
            // read beneath the result.
            val childPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

            val value = configuration.getString("$childPrefix.$VALUE_KEY")

            return FullStoryOrg(value)
        }
    }
}
