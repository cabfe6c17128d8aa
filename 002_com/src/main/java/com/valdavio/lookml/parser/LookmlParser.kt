/*
 * Wraps a JavaScript LookML library in a JsRunner so Kotlin callers can parse LookML, manifests,
 * project specs and lock files, convert YAML, and read semantic data. The constructor loads the
 * library with a bundled lexer-install script and exposes a LookmlLexer as the global lookmlLexer.
 * Each later method puts named values into a parameter map, which its script reads as bare
 * variables, and evaluates one call on the global Lookml object. Maps are serialized to JSON with
 * Jackson and parsed back inside the script. Most methods return JSON text. makeProjectContext
 * instead returns the raw script value, which can be passed back as a context or turned into JSON
 * by projectContextToJson.
 */
package com.valdavio.lookml.parser

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import com.valdavio.js.JsRunner
import com.valdavio.lookml.lexer.LookmlLexer

class LookmlParser(lookmlLangJsLib: String) {
    private val objectMapper = ObjectMapper()
    private val jsRunner: JsRunner

    init {
        val globals = HashMap<String, Any?>()
        globals["lookmlLexer"] = LookmlLexer(null)
        // The resource must be on the classpath. If it is missing, the !! makes construction fail
        // with a NullPointerException.
        val lexerInstallScript = javaClass.getResource("/lookml/custom_lexer.js")!!.readText(Charsets.UTF_8)
        // The library comes first in the list, ahead of the install script.
        val jsLibs = listOf(lookmlLangJsLib, lexerInstallScript)
        // jsRunner is created once here and shared by every method, so each call evaluates against
        // the same loaded library and globals.
        jsRunner = JsRunner(jsLibs, globals)
    }

    fun parseHtDict(
        src: String,
        fileName: String?,
        parseScope: String?,
        context: Any?,
        constants: Map<String, String>?
    ): String {
        val scriptParams = HashMap<String, Any?>()
        scriptParams["src"] = src
        scriptParams["context"] = context
        scriptParams["parseScope"] = parseScope
        scriptParams["fileName"] = fileName
        try {
            // A null constants map is sent as "{}", so JSON.parse in the script always yields an
            // object. Serialization errors are printed and then rethrown as an unchecked
            // RuntimeException.
            scriptParams["constantsJson"] = objectMapper.writeValueAsString(constants ?: emptyMap<String, String>())
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }
        // A String context is treated as JSON text and parsed in the script, for example the
        // output of projectContextToJson. Any other value, such as the result of
        // makeProjectContext, is handed over unchanged.
        val contextJs = if (context is String) "JSON.parse(context)" else "context"
        // The immediately invoked function keeps the constants variable local to this single
        // evaluation.
        val script = """
            (function() {
                var constants = JSON.parse(constantsJson);
                return Lookml.parseHtDict(src, fileName, parseScope, $contextJs, constants);
            }())
            """
        return jsRunner.evalToJson(script, scriptParams)
    }

    fun parseManifest(src: String, constants: Map<String, String>?): String {
        val scriptParams = HashMap<String, Any?>()
        scriptParams["src"] = src
        try {
            scriptParams["constantsJson"] = objectMapper.writeValueAsString(constants ?: emptyMap<String, String>())
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }
        return jsRunner.evalToJson("Lookml.parseManifest(src, JSON.parse(constantsJson))", scriptParams)
    }

    fun parseProjectSpec(src: String): String {
        val scriptParams = HashMap<String, Any?>()
        scriptParams["src"] = src
        return jsRunner.evalToJson("Lookml.parseProjectSpec(src)", scriptParams)
    }

    fun parseMarketplaceLockFile(src: String): String {
        val scriptParams = HashMap<String, Any?>()
        scriptParams["src"] = src
        return jsRunner.evalToJson("Lookml.parseMarketplaceLockFile(src)", scriptParams)
    }

    /**
     * Unlike parseHtDict, this passes no source text and no constants, only the file name, context
     * and scope.
     */
    fun parseHtDictWithValidation(fileName: String, context: Any, parseScope: String?): String {
        val scriptParams = HashMap<String, Any?>()
        scriptParams["context"] = context
        scriptParams["parseScope"] = parseScope
        scriptParams["fileName"] = fileName
        val contextJs = if (context is String) "JSON.parse(context)" else "context"
        return jsRunner.evalToJson(
            "Lookml.parseHtDictWithValidation(fileName, $contextJs, parseScope)",
            scriptParams
        )
    }

    fun makeProjectContext(projectPhaseZero: Map<String, Any>): Any? {
        val scriptParams = HashMap<String, Any?>()
        try {
            scriptParams["projectPhaseZero"] = objectMapper.writeValueAsString(projectPhaseZero)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }
        // Uses eval rather than evalToJson, so the script's own value is returned instead of JSON
        // text.
        return jsRunner.eval("Lookml.makeProjectContext(JSON.parse(projectPhaseZero))", scriptParams)
    }

    fun projectContextToJson(projectContext: Any): String {
        val scriptParams = HashMap<String, Any?>()
        scriptParams["projectContext"] = projectContext
        // The cast throws ClassCastException if the evaluation does not yield a String.
        return jsRunner.eval("JSON.stringify(projectContext)", scriptParams) as String
    }

    fun convert(yamlFileContents: String, yamlFileName: String): String {
        val scriptParams = HashMap<String, Any?>()
        scriptParams["fileContents"] = yamlFileContents
        scriptParams["fileName"] = yamlFileName
        // A new Converter and Tracker are built on every call, so no converter state carries over
        // between files.
        val scriptSrc = """
            (function(fileContents, fileName) {
                var converter = new Lookml.convert.Converter(new Lookml.convert.Tracker());
                return converter.fromString(fileContents, fileName);
            })(fileContents, fileName)
            """
        return jsRunner.evalToJson(scriptSrc, scriptParams)
    }

    fun guessMissingIncludes(projectFileMap: Map<String, String>): Any {
        val scriptParams = HashMap<String, Any?>()
        try {
            scriptParams["projectFileMapJson"] = objectMapper.writeValueAsString(projectFileMap)
        } catch (e: JsonProcessingException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }
        // The script returns the parsed map itself rather than the result of guessMissingIncludes,
        // so the output is the file map as that call left it.
        val scriptSrc = """
            (function() {
                var projectFileMap = JSON.parse(projectFileMapJson);
                Lookml.guessMissingIncludes(projectFileMap);
                return projectFileMap;
            }())
            """
        return jsRunner.evalToJson(scriptSrc, scriptParams)
    }

    fun semanticData(): String {
        // This call takes no inputs, so an empty parameter map is passed.
        return jsRunner.evalToJson("Lookml.semanticData()", emptyMap())
    }
}
