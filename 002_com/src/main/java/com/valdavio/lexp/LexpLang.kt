/*
 * Wraps the Lexp JavaScript source in one JsRunner, created at construction and shared by both
 * methods. Each method passes Kotlin values to an inline script, evaluates it and wraps the
 * returned JSON. interpret parses the expression against the fields and applies the parsed
 * transform to the result rows. parseToAst parses with an execution context and serialises the AST
 * instead. Both scripts copy only type, errors, isMeasure, canPivot and sortable from the parse
 * result, which is the shape LexpResult maps.
 */
package com.valdavio.lexp

import com.valdavio.js.JsRunner

class LexpLang(lexpJsSrc: String) {
    /**
     * Holds the Lexp source as its only script, so the Lexp object used below comes from it.
     */
    private val jsRunner = JsRunner(listOf(lexpJsSrc), HashMap())

    /**
     * Lexp interpreter
     * @param expression an lexp string
     * @param resultsJson the query results rows
     * @param fieldsJson the query results fields
     */
    fun interpret(expression: String, fieldsJson: String, resultsJson: String): LexpTableCalcResult {
        // The map keys match the free variable names the script reads, so renaming one side alone
        // breaks the script.
        val scriptParams = hashMapOf("expression" to expression, "fieldsJson" to fieldsJson, "resultsJson" to resultsJson)
        // If parsing reports any error, transform is skipped and calculatedColumnValues is an
        // empty array. For example, one parse error gives [] while parseResult still carries that
        // error.
        val calculatedColumnJson = jsRunner.evalToJson("""
                (function(){
                    var results = JSON.parse(resultsJson);
                    var fields = JSON.parse(fieldsJson);
                    var parseResult = Lexp.parse(expression, fields);
                    var returnParseResult = {};
                    returnParseResult.type = parseResult.type;
                    returnParseResult.errors = parseResult.errors;
                    returnParseResult.isMeasure = parseResult.isMeasure;
                    returnParseResult.canPivot = parseResult.canPivot;
                    returnParseResult.sortable = parseResult.sortable;
                    return {
                        parseResult: returnParseResult,
                        calculatedColumnValues: parseResult.errors.length ? [] : parseResult.transform(results)
                    }
                })()
                """, scriptParams)
        return LexpTableCalcResult(calculatedColumnJson)
    }

    /**
     * Lexp AST JSON
     * @param expression an lexp string
     * @param fieldsDefinition the query results fields
     * @param executionContext the type of query execution
     */
    fun parseToAst(expression: String, fieldsDefinition: Any, executionContext: String?): LexpAstResult {
        // fieldsDefinition may be JSON text or an already built value, because the script parses
        // it only when it is a string. executionContext may be null.
        val scriptParams = hashMapOf("expression" to expression, "fieldsDefinition" to fieldsDefinition, "executionContext" to executionContext)
        // Lexp.jsonAst is called even when parseResult has errors.
        val parsedAstResult = jsRunner.evalToJson("""
                (function(){
                    var fields = typeof fieldsDefinition == "string" ? JSON.parse(fieldsDefinition) : fieldsDefinition;
                    var parseResult = Lexp.parse(expression, fields, executionContext);
                    var returnParseResult = {};
                    returnParseResult.type = parseResult.type;
                    returnParseResult.errors = parseResult.errors;
                    returnParseResult.isMeasure = parseResult.isMeasure;
                    returnParseResult.canPivot = parseResult.canPivot;
                    returnParseResult.sortable = parseResult.sortable;
                    var jsonAst = Lexp.jsonAst(parseResult.ast);
                    return {
                        parseResult: returnParseResult,
                        jsonAst: jsonAst
                    }
                })()
                """, scriptParams)

        return LexpAstResult(parsedAstResult)
    }
}
