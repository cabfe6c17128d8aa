/*
 * Compiles a field's expression into SQL through the lexp handler, then checks the result in
 * order: parse errors first, then a return-type mismatch, then success. Errors go to the error
 * collector, and the method still returns a string, either the compiled SQL or a marker value
 * standing in its place.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.lookml_common.LookmlFieldType

class LexpExpressionProcessor(val errorCollector: LookmlErrorCollector,
                              val lexpHandler: LexpHandler) {

    fun lexpSql(expression: String,
                viewName: String,
                type: LookmlFieldType,
                field: Field,
                fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
                explore: LookmlExplore,
                fieldMap: Map<String, Field>): String {
        val parseResult: LexpHandler.LexpSqlParseResult = lexpHandler.parseToSql(expression,
                LexpHandler.LexpCompileType.EXPRESSION_FIELD,
                fieldMap,
                viewName,
                explore,
                explore.dbTimezone,
                explore.sqlGenerationHelper.filterGenerator(errorCollector))

        val expectedReturnType = type.lexpExpressionReturnType(field.isMeasure, field.datatype)
        // This runs before the error check, so valueOf throws if the reported type name,
        // uppercased, is not a LexpType constant, even when the parse failed.
        val lexpReturnType = LookmlFieldType.LexpType.valueOf(parseResult.lexpType.uppercase())
        var sql: String
        if (!parseResult.errors.isNullOrEmpty()) {
            sql = "LEXP_COMPILE_ERROR"
            parseResult.errors.forEach {
                errorCollector.fatalError("Invalid expression: $it", fileAndLineNum)
            }
        } else if (expectedReturnType != LookmlFieldType.LexpType.ANY &&
                lexpReturnType != expectedReturnType &&
                expectedReturnType != null) {
            // Reached only when an expected type is known and is not ANY; for example, an expected
            // type that differs from the parsed one lands here, not in the success branch.
            sql = "LEXP_TYPE_MISMATCH"
            errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.FIELD_EXPRESSION_TYPE_MISMATCH,
                    fileAndLineNum,
                    listOf(field.type.lookmlName(),
                            expectedReturnType.name.lowercase(),
                            lexpReturnType.name.lowercase()),
                    field.name,
                    forceUserland = field.dynamic)
        } else {
            // A parse with no errors but null SQL still yields the compile-error marker.
            sql = parseResult.sql ?: "LEXP_COMPILE_ERROR"
            // The cast wraps only successfully compiled SQL, never the marker strings.
            if (field.type.getCastLexpExpresionToDouble()) {
                sql = explore.htDialect.sqlCastToDouble(sql)
            }
        }
        return sql
    }
}
