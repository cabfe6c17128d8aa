/*
 * Base for Lexp script results. It takes the returned JSON text and, during construction, maps its
 * parseResult object into LexpParseResult with nested LexpError and Location values. Subclasses
 * reuse objectMapper to read their own fields from the same text.
 */
package com.valdavio.lexp

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.valdavio.js.JsonResult

open class LexpResult(rawJsonResult: String) : JsonResult(rawJsonResult) {
    
    /**
     * The Kotlin module lets Jackson build these data classes through their constructors and apply
     * their default parameter values.
     */
    internal val objectMapper: ObjectMapper = ObjectMapper().registerKotlinModule()
    
    data class LexpError(
            val loc: Location,
            val errorType: String,
            val message: String
    )
    
    /**
     * Any key missing from the JSON falls back to 0.
     */
    data class Location(
            val first_line: Int = 0,
            val last_line: Int = 0,
            val first_column: Int = 0,
            val last_column: Int = 0
    )
    
    /**
     * If isMeasure, canPivot or sortable is absent, it falls back to false.
     */
    data class LexpParseResult(
            var type: String?,
            var errors: List<LexpError>,
            var isMeasure: Boolean = false,
            var canPivot: Boolean = false,
            var sortable: Boolean = false
    )
    
    private val parseResultReader = objectMapper.readerFor(object : TypeReference<LexpParseResult>() {})
    
    /**
     * Properties initialise in declaration order, so objectMapper and parseResultReader must stay
     * declared above this. findValue takes the first parseResult found anywhere in the tree.
     */
    val parseResult : LexpParseResult = run {
        val lexpResultNode = objectMapper.readTree(rawJsonResult)
        val parseResultNode = lexpResultNode.findValue("parseResult")
        parseResultReader.readValue<LexpParseResult>(parseResultNode)
    }
}
