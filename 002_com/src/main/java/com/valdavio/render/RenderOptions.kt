/*
 * Holds the settings for one render job (login method, timeouts, what to render and how to output
 * it) and converts them to and from JSON with Jackson. fromJson parses a string into the nested
 * data classes through one shared mapper, and toJson writes the same shape back. Fields left out
 * of the JSON that have declared defaults, such as timeouts, isDev and isPrewarm, take those
 * defaults. The login variant is chosen by a "type" property.
 */
package com.valdavio.render

import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonTypeName
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.module.kotlin.MissingKotlinParameterException
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

data class RenderOptions(
    val login: Login,
    val timeouts: Timeouts = Timeouts(),
    val target: Target,
    val output: Output,
    val isDev: Boolean = false,
    val isPrewarm: Boolean = false,
) {

    /**
     * The "type" field selects the subclass by its JsonTypeName, so an ephemeral login reads as
     * {"type":"EPHEMERAL","url":…,"token":…}.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    sealed class Login {
        @JsonTypeName("NONE")
        object None : Login()
        @JsonTypeName("EPHEMERAL")
        data class Ephemeral(
            val url: String,
            val token: String
        ) : Login()
    }

    /**
     * All values are milliseconds. A timeouts object that sets only poll keeps the other four
     * defaults, so total stays 1,800,000.
     */
    data class Timeouts(
        val total: Long = TOTAL_DEFAULT,
        val login: Long = LOGIN_DEFAULT,
        val poll: Long = POLL_DEFAULT,
        val tileQuiesce: Long = TILE_QUIESCE_DEFAULT,
        val dashboardQuiesce: Long = DASHBOARD_QUIESCE_DEFAULT,
    ) {
        companion object {
            const val TOTAL_DEFAULT = 30 * 60 * 1000L // 30 minutes
            const val LOGIN_DEFAULT = 5 * 60 * 1000L // 5 minutes
            const val POLL_DEFAULT = 1_000L // 1 second
            const val TILE_QUIESCE_DEFAULT = 60_000L // 60 seconds
            const val DASHBOARD_QUIESCE_DEFAULT = 2_000L // 2 seconds
        }
    }

    enum class TargetType {
        DASHBOARD,
        DASHBOARD_NEXT,
        LOOK,
        QUERY,
        QUERY_VISUALIZATION,
        EXPLORE,
    }
    
    enum class OutputType {
        ASSEMBLED_DASHBOARD,
        WYSIWYG_DASHBOARD,
        INLINE_DASHBOARD,
        LOOK,
    }    

    data class Target(
        val url: String,
        val presentationUrl: String,
        val type: TargetType,
        val id: String,
        val params: String?,
        val context: String,
        val assets: List<Asset>?,
    )

    data class Dimensions(val width: Int, val height: Int) {
        companion object { const val DYNAMIC = -1 }
    }

    data class Output(
        val requestedDimensions: Dimensions,
        val computedDimensions: Dimensions,
        val visualizationDimensions: Dimensions,
        val outputType: OutputType,
        val renderType: RenderType,
        val orientation: PrintOrientation,
        val pageSize: PageSize,
        val isLongTables: Boolean = false,
    )

    data class Asset(
        val type: RenderAssetType,
        val dataKey: String,
    )

    companion object {
        /**
         * Built once on first use and shared by fromJson and toJson, so reading and writing use
         * the same naming and Kotlin handling.
         */
        private val objectMapper by lazy {
            val mapper = ObjectMapper().registerKotlinModule()
            mapper.propertyNamingStrategy = PropertyNamingStrategy.LOWER_CAMEL_CASE
            mapper
        }
        
        @JvmStatic
        fun fromJson(json: String): RenderOptions {
            // Only a missing required constructor parameter, such as an absent target, is wrapped
            // in RenderOptionsDeserializeException. Malformed JSON or an unknown enum name escapes
            // as Jackson's own exception.
            try {
                return objectMapper.readValue(
                    json,
                    jacksonTypeRef<RenderOptions>()
                )
            } catch (e: MissingKotlinParameterException) {
                throw RenderOptionsDeserializeException(e)
            }
        }

        @JvmStatic
        fun toJson(renderOptions: RenderOptions): String {
            return objectMapper.writeValueAsString(renderOptions)
        }
    }
}
