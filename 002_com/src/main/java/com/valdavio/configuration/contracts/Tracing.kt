/*
 * Reads the "tracing" section by resolving its child prefix and passing it to CloudTracing.create
 * for the nested cloud settings.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class Tracing private constructor(val cloud: CloudTracing) {
  companion object {
    private const val KLASS_KEY = "tracing"

    fun create (configuration: ImmutableHierarchicalConfiguration, prefix:String=""): Tracing {
      val childPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

      // The !! throws NullPointerException if the resolved prefix is null.
      val cloud = CloudTracing.create(configuration, childPrefix!!)
      return Tracing(cloud)
    }
  }
}
