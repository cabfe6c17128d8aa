/*
 * Runs JavaScript expressions in a Nashorn engine that is first prepared with global objects and
 * setup scripts. The constructor evaluates the setup once and keeps a copy of the resulting engine
 * scope. Each eval call builds a fresh engine scope from the caller's variables, that copy and a
 * compiled wrapper function, then calls the wrapper. Because eval replaces the engine's scope, the
 * shared engine keeps the last call's variables until the next call.
 */
package com.valdavio.js

import java.util.HashMap
import javax.script.Bindings
import javax.script.Compilable
import javax.script.ScriptContext
import javax.script.ScriptEngine
import javax.script.ScriptException
import javax.script.SimpleBindings
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory

class JsRunner
constructor(setupScripts: List<String>, globalObjects: Map<String, Any?>) {
    internal val engine: ScriptEngine = NashornScriptEngineFactory().getScriptEngine("nashorn")

    private var initialBindings: Bindings
    private val scriptDelim = "\n;\n"

    init {
        try {
            globalObjects.forEach { k, v -> engine.put(k, v) }

            val compiler = engine as Compilable
            // The delimiter puts a statement break after each setup script, so a script with no
            // trailing semicolon does not run into the next one.
            val scripts = setupScripts.joinToString(scriptDelim)
            val compiledRunner = compiler.compile(scripts)

            compiledRunner.eval()

            // Snapshot of the engine scope after the setup scripts ran, reused for every eval
            val bindings = engine.createBindings()
            val engineBindings = engine.getBindings(ScriptContext.ENGINE_SCOPE)

            @Suppress("UNCHECKED_CAST")
            bindings.putAll(engineBindings as Map<String, Any?>)

            initialBindings = bindings
        } catch (e: ScriptException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }

    }

    fun eval(script: String, bindingVars: Map<String, Any?>): Any? {
        val compiler = engine as Compilable

        // For bindings {a=1, b=2} this gives "a,b", which is used both as the wrapper's parameter
        // list and as the call's arguments, so the script reads the bindings as locals. The script
        // follows "var result =", so it must be an expression.
        val scriptParams = bindingVars.keys.joinToString(",")

        // The binding names become the parameters of a wrapper function around the script
        val compiledRunnerScript = """
            function($scriptParams) {
              var scriptResult = (function(){
                var result = $script;
                return result;
              })();
              return scriptResult
            };
            """

        try {
            val setupBindings = initialBindings

            val evalBindings = HashMap<String, Any?>()
            evalBindings.putAll(bindingVars)
            // Setup values are added last, so a setup name overrides a caller variable with the
            // same name.
            evalBindings.putAll(setupBindings)

            evalBindings["compiledRunner"] = compiler.compile(compiledRunnerScript).eval()

            engine.setBindings(SimpleBindings(evalBindings), ScriptContext.ENGINE_SCOPE)
            return engine.eval("compiledRunner($scriptParams)")
        } catch (e: ScriptException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }

    }

    fun evalToJson(script: String, bindingVars: Map<String, Any?>): String {
            // The result is cast to a string, so script "{x:1}" yields {"x":1}.
            return eval("JSON.stringify($script)", bindingVars) as String
    }
}
