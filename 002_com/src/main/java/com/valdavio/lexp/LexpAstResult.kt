/*
 * Adds the script's jsonAst text to the inherited parse result.
 */
package com.valdavio.lexp

class LexpAstResult(rawJsonResult: String) : LexpResult(rawJsonResult) {
    val jsonAst: String = objectMapper.readTree(rawJsonResult).findValue("jsonAst").textValue()
}
