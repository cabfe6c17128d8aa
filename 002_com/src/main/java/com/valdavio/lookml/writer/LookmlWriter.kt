/*
 * Builds LookML-style text in memory from a tree of builders. Each ObjectBuilderImpl or
 * ListBuilderImpl collects Property or Value entries and, when closed, hands them to a callback
 * supplied by its parent, so nested content joins its parent only at close. LookmlWriter forwards
 * every ObjectBuilder call to a root builder whose callback renders the top-level properties into
 * Sink. Sink walks the Value tree through each Value's write method and tracks indentation when
 * pretty is true. Builders opened with objOpen or listOpen must be closed before lookml() is
 * called, or their content is left out.
 */
package com.valdavio.lookml.writer

public class LookmlWriter(pretty: Boolean) : ObjectBuilder {
    /**
     * The name is written as a label before the value, as "name: value" when pretty and
     * "name:value" otherwise.
     */
    private open class Property(val name: String, val v: Value)

    /**
     * Each subtype hands itself to the matching Sink method, so Sink can render nested values
     * without checking their types.
     */
    private sealed class Value {
        abstract fun write(sink: Sink)

        data class ObjectValue(val properties: List<Property>) : Value() {
            override fun write(sink: Sink) {
                sink.element(properties)
            }
        }

        data class IdentifierValue(val value: String) : Value() {
            override fun write(sink: Sink) {
                sink.identifier(value)
            }
        }

        data class NumericValue(val value: Number) : Value() {
            override fun write(sink: Sink) {
                sink.number(value)
            }
        }

        data class BooleanValue(val value: Boolean) : Value() {
            override fun write(sink: Sink) {
                sink.bool(value)
            }
        }

        data class StringValue(val value: String) : Value() {
            override fun write(sink: Sink) {
                sink.string(value)
            }
        }

        data class ListValue(val value: List<Value>) : Value() {
            override fun write(sink: Sink) {
                sink.list(value)
            }
        }

        /**
         * The text is written raw, with no quoting or escaping, and is followed by ";;".
         */
        data class CodeValue(val value: String) : Value() {
            override fun write(sink: Sink) {
                sink.text(value)
            }
        }
    }

    /**
     * Rendered as a header followed by a braced body, such as "view: orders {…}", instead of
     * "name: value"; the two-argument constructor passes an empty name, which propertyList reads
     * as having no name part.
     */
    private class PropertyWithType(val type: String, name: String, properties: List<Property>) :
        Property(name, Value.ObjectValue(properties)) {
        constructor(type: String, properties: List<Property>) : this(type, "", properties)
    }

    /**
     * Closing the root passes the top-level properties to sink.propertyList; each further call
     * renders them again and appends to the same buffer.
     */
    fun lookml(): String {
        rootBuilder.close()
        return sink.buf.toString()
    }

    /**
     * Property order follows the order of add calls, and a child builder adds its entry only when
     * its close runs.
     */
    private class ObjectBuilderImpl(val onClose: (List<Property>) -> Unit) :
        ObjectBuilder {
        val properties = mutableListOf<Property>()

        override fun number(type: String, value: Number) = apply {
            properties.add(Property(type, Value.NumericValue(value)))
        }

        override fun bool(type: String, value: Boolean) = apply {
            properties.add(Property(type, Value.BooleanValue(value)))
        }

        override fun string(type: String, value: String) = apply {
            properties.add(Property(type, Value.StringValue(value)))
        }

        override fun identifier(type: String, value: String) = apply {
            properties.add(Property(type, Value.IdentifierValue(value)))
        }

        override fun code(type: String, value: String) = apply {
            properties.add(Property(type, Value.CodeValue(value)))
        }

        /**
         * The list property is added to this object only when the returned builder is closed, so
         * siblings are ordered by close time rather than open time.
         */
        override fun listOpen(name: String): ListBuilderImpl {
            return ListBuilderImpl {
                properties.add(Property(name, Value.ListValue(it)))
            }
        }

        /**
         * Opening, running the action and closing in one step means the block's content is
         * attached before this call returns.
         */
        override fun list(name: String, action: ListBuilder.() -> Unit): ObjectBuilderImpl =
            apply { listOpen(name).apply(action).close() }

        override fun objOpen(type: String, name: String): ObjectBuilderImpl {
            return ObjectBuilderImpl {
                properties.add(PropertyWithType(type, name, it))
            }
        }

        override fun objOpen(type: String): ObjectBuilderImpl {
            return ObjectBuilderImpl {
                properties.add(PropertyWithType(type, it))
            }
        }

        override fun obj(type: String, name: String, action: ObjectBuilder.() -> Unit): ObjectBuilderImpl =
            apply { objOpen(type, name).apply(action).close() }

        override fun obj(type: String, action: ObjectBuilder.() -> Unit): ObjectBuilder =
            apply { objOpen(type).apply(action).close() }

        override fun close() {
            onClose(properties)
        }
    }

    /**
     * Works like ObjectBuilderImpl but collects bare values, which are handed to the parent's
     * callback on close.
     */
    private class ListBuilderImpl(val onClose: (List<Value>) -> Unit) : ListBuilder {
        val values = mutableListOf<Value>()

        override fun string(value: String) = apply { values.add(Value.StringValue(value)) }

        override fun number(value: Number) = apply { values.add(Value.NumericValue(value)) }

        override fun bool(value: Boolean) = apply { values.add(Value.BooleanValue(value)) }

        override fun identifier(value: String) = apply { values.add(Value.IdentifierValue(value)) }

        override fun listOpen(): ListBuilderImpl {
            return ListBuilderImpl {
                values.add(Value.ListValue(it))
            }
        }

        override fun list(action: ListBuilder.() -> Unit): ListBuilderImpl = apply {
            listOpen().apply(action).close()
        }

        override fun close() = onClose(values)
    }

    private val sink: Sink = Sink(pretty)
    /**
     * The root callback renders the properties directly instead of wrapping them in an
     * ObjectValue, so the top level has no enclosing braces.
     */
    private val rootBuilder: ObjectBuilderImpl = ObjectBuilderImpl { sink.propertyList(it) }

    override fun obj(type: String, name: String, action: ObjectBuilder.() -> Unit): ObjectBuilder {
        return rootBuilder.obj(type, name, action)
    }

    override fun obj(type: String, action: ObjectBuilder.() -> Unit): ObjectBuilder {
        return rootBuilder.obj(type, action)
    }

    override fun number(type: String, value: Number): ObjectBuilder {
        return rootBuilder.number(type, value)
    }

    override fun bool(type: String, value: Boolean): ObjectBuilder {
        return rootBuilder.bool(type, value)
    }

    override fun string(type: String, value: String): ObjectBuilder {
        return rootBuilder.string(type, value)
    }

    override fun identifier(type: String, value: String): ObjectBuilder {
        return rootBuilder.identifier(type, value)
    }

    override fun code(type: String, value: String): ObjectBuilder {
        return rootBuilder.code(type, value)
    }

    override fun list(name: String, action: ListBuilder.() -> Unit): ObjectBuilder {
        return rootBuilder.list(name, action)
    }

    /**
     * Output is produced only through lookml().
     */
    override fun close() {
        // do nothing
    }

    override fun listOpen(name: String): ListBuilder {
        return rootBuilder.listOpen(name)
    }

    override fun objOpen(type: String, name: String): ObjectBuilder {
        return rootBuilder.objOpen(type, name)
    }

    override fun objOpen(type: String): ObjectBuilder {
        return rootBuilder.objOpen(type)
    }

    /**
     * indent is the number of spaces that start a new line; element and list raise it by offset,
     * which is 2, for their contents and lower it again before the closing bracket.
     */
    private class Sink(val pretty: Boolean) {
        private var indent = 0
        private val offset = 2
        val buf = StringBuilder()

        fun string(s: String) {
            buf.append('"')
            // Backslashes are escaped before quotes so that the backslashes added for quotes are
            // not doubled again; for example, a"b\ becomes "a\"b\\".
            buf.append(s.replace("\\", "\\\\").replace("\"", "\\\""))
            buf.append('"')
        }

        fun number(n: Number) {
            buf.append(n)
        }

        fun bool(b: Boolean) {
            // Booleans use LookML's yes and no rather than true and false.
            buf.append(if (b) "yes" else "no")
        }

        fun text(s: String) {
            buf.append(s)
            buf.append(";;")
        }

        fun element(properties: List<Property>) {
            // An empty object is written as {} with no line break or change in indent.
            if (properties.isEmpty()) {
                buf.append("{}")
            } else {
                buf.append("{")
                indent += offset
                if (pretty) {
                    buf.append("\n")
                    Spaces.append(buf, indent)
                }
                // The properties are separated using the raised indent, so in pretty mode each one
                // starts on its own line one level deeper.
                propertyList(properties)
                indent -= offset
                // The brace closes on a new line at the outer indent, so the object nests cleanly
                // in its parent.
                if (pretty && properties.isNotEmpty()) {
                    buf.append('\n')
                    Spaces.append(buf, indent)
                }
                buf.append("}")
            }
        }

        fun propertyList(properties: List<Property>) {
            properties.forEachIndexed { i, entry ->
                if (i > 0) {
                    if (pretty) {
                        buf.append("\n")
                        Spaces.append(buf, indent)
                    } else {
                        buf.append(' ')
                    }
                }
                // Pretty mode gives "dimension: id {"; compact mode drops the spaces and gives
                // "dimension:id{".
                if (entry is PropertyWithType) {
                    if (pretty) {
                        identifier(entry.type)
                        if (entry.name.isNotEmpty()) {
                            buf.append(": ")
                            identifier(entry.name)
                        }
                        buf.append(' ')
                    } else {
                        identifier(entry.type)
                        if (entry.name.isNotEmpty()) {
                            buf.append(':')
                            identifier(entry.name)
                        }
                    }
                } else {
                    // Plain properties get a "name: " label, while PropertyWithType entries carry
                    // their own header.
                    label(entry.name)
                }
                entry.v.write(this)
            }
        }

        private fun label(name: String): Sink {
            identifier(name)
            buf.append(if (pretty) ": " else ":")
            return this
        }

        // Plain word characters are written bare; anything else is quoted.
        fun identifier(id: String) {
            // Letters, digits and underscores are written bare; a name such as my.field contains a
            // dot, so it is written quoted as "my.field".
            val regex = """[a-zA-Z0-9_]*""".toRegex()
            if (regex.matches(id)) {
                buf.append(id)
            } else {
                string(id)
            }
        }

        /**
         * Pretty mode puts each item on its own line one level deeper and closes the bracket at
         * the outer indent; compact mode gives [1, 2]; an empty list gives [] with no line break.
         */
        fun list(list: List<Value>) {
            buf.append('[')
            indent += offset
            var c = 0
            list.forEach {
                if (c > 0) {
                    if (pretty) {
                        buf.append(",\n")
                        Spaces.append(buf, indent)
                    } else {
                        buf.append(", ")
                    }
                } else {
                    // The first item gets no comma, only the line break and indent in pretty mode.
                    if (pretty) {
                        buf.append("\n")
                        Spaces.append(buf, indent)
                    }
                }

                it.write(this)
                c += 1
            }
            indent -= offset
            if (pretty && c > 0) {
                buf.append('\n')
                Spaces.append(buf, indent)
            }
            buf.append(']')
        }
    }
}
