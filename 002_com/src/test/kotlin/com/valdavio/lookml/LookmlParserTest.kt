/*
 * Loads the LookML grammar script into one shared LookmlParser and checks three entry points. The
 * first parses a single file's text into a JSON dict with constants substituted. The second parses
 * a manifest and reports a syntax error by line and column. The third parses a file held in a
 * project context built from maps of files and constants. Every result is a JSON string that
 * Jackson reads back as a tree.
 */
package com.valdavio.lookml

import com.fasterxml.jackson.databind.ObjectMapper
import com.valdavio.lookml.parser.LookmlParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LookmlParserTest {
    private val mapper = ObjectMapper()

    @Test
    fun `parses LookML text through the library and the Java lexer`() {
        // ${'$'} puts a literal dollar sign into the raw string, so ${TABLE} reaches the parser
        // unexpanded.
        val src = """
            # orders, from @{schema}
            view: orders {
              sql_table_name: @{schema}.orders ;;
              dimension: id { primary_key: yes type: number sql: ${'$'}{TABLE}.id ;; }
              measure: total { type: sum label: "Say \"hi\"" value: -1.5 }
              drill_fields: [id, "orders.total"]
            }
            """
        // The arguments are the source, its file name, the expected file type, a null, and the
        // constants map that fills @{schema}.
        val result = mapper.readTree(parser.parseHtDict(src, "orders.view.lkml", "view", null, mapOf("schema" to "public")))
        // In the expected dict, yes becomes true and numbers stay numbers. The sql and table
        // values lose their trailing ";;" and the comment line is gone. Escaped quotes unescape,
        // and @{schema} becomes public.
        assertEquals(
            mapper.readTree("""{"view":{"orders":{"sql_table_name":"public.orders",
                "dimension":{"id":{"primary_key":true,"type":"number","sql":"${'$'}{TABLE}.id"}},
                "measure":{"total":{"type":"sum","label":"Say \"hi\"","value":-1.5}},
                "drill_fields":["id","orders.total"]}}}"""),
            result["dict"]
        )
        assertEquals(0, result["errors"].size())
    }

    @Test
    fun `a syntax error is reported at its line and column`() {
        val result = mapper.readTree(parser.parseManifest("project_name: \"p\"\nconstant: x {\n  value: : }", null))
        assertEquals("""{"message":"Unexpected colon ':'","line":3,"column":10}""", result["errors"][0].toString())
    }

    @Test
    fun `parses a project file through the project context`() {
        // The context maps file paths to text and constant names to values, and `!!` fails the
        // test if no context comes back.
        val context = parser.makeProjectContext(mapOf("files" to mapOf("a.view.lkml" to "view: a { sql_table_name: @{t} ;; }"), "constants" to mapOf("t" to "s.a")))!!
        val result = mapper.readTree(parser.parseHtDictWithValidation("a.view.lkml", context, "view"))
        assertEquals("s.a", result["dict"]["view"]["a"]["sql_table_name"].textValue())
        // The file text in the serialized context is stored as written, with @{t} still in it.
        assertEquals("""{"a.view.lkml":"view: a { sql_table_name: @{t} ;; }"}""", mapper.readTree(parser.projectContextToJson(context))["files"].toString())
    }

    companion object {
        /**
         * Kept in the companion so the grammar loads once per JVM; LookmlWriterTest reuses this
         * parser.
         */
        val parser = LookmlParser(LookmlParserTest::class.java.getResource("/lookml/lookml_lang.js")!!.readText())
    }
}
