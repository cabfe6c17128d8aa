/*
 * Adds the calculated column values, read from the same JSON as the parse result, as a list of
 * strings.
 */
package com.valdavio.lexp

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonMappingException

class LexpTableCalcResult(rawJsonResult: String) : LexpResult(rawJsonResult) {

    private val stringListReader = objectMapper.readerFor(object : TypeReference<List<String>>() {})

    val calculatedColumnValues = run {
        var calcJsonNode = objectMapper.readTree(rawJsonResult)
        // An element such as an object makes the string mapping throw. The fallback then converts
        // every element, so [{"x":1},"a"] becomes {"x":1} and "a" with its quotes kept.
        try {
            stringListReader.readValue<List<String>>(calcJsonNode.findValue("calculatedColumnValues"))
        } catch (jme: JsonMappingException) {
            // Values that are not plain strings are kept as their JSON text
            val tmpCalculatedColumnValues = mutableListOf<String>()
            val node = calcJsonNode.findValue("calculatedColumnValues")
            for (jsonNode in node) {
                tmpCalculatedColumnValues.add(jsonNode.toString())
            }
            tmpCalculatedColumnValues
        }
    }
}
