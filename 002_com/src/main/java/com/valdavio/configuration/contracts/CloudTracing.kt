/*
 * Reads tracing settings from the cloud node and checks the sample rate before building the object
 * with a JSON file path.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class CloudTracing(
    val jsonFile: String,
    val sampleRate: Float?
) {
    companion object {
        private const val KLASS_KEY = "cloud"
        private const val JSON_FILE_KEY = "json_file"
        private const val SAMPLE_RATE_KEY = "sample_rate"

        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): CloudTracing {
            val validatedPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)
            // getFloat without a default throws when the rate is missing, so the nullable field is
            // never given null here.
            val sampleRate = configuration.getFloat("$validatedPrefix.$SAMPLE_RATE_KEY")
            // The bounds are inclusive: 0 and 1 pass, while 1.5 or -0.1 make error throw an
            // IllegalStateException naming the option and key.
            if (sampleRate < 0 || sampleRate > 1) {
                error("--cloud-trace-sample-rate or config value: ${validatedPrefix}.$SAMPLE_RATE_KEY can only be a value from 0 to 1 inclusive.")
            }

            return CloudTracing(
                configuration.getString("$validatedPrefix.$JSON_FILE_KEY"),
                sampleRate
            )
        }
    }
}
