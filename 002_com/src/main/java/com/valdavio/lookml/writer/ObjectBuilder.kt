package com.valdavio.lookml.writer

/**
 * Property methods return this builder so calls can chain. listOpen and objOpen instead return a
 * nested builder that needs its own close(). The forms taking `name` write a named object of
 * `type`, while the forms without it write an anonymous one. identifier and code values are
 * inserted without validation.
 */
interface ObjectBuilder {
    /**
     * Add a property to the object with number type.
     *
     * @param type the name of the object.
     * @param value the number to add.
     */
    fun number(type: String, value: Number): ObjectBuilder

    /**
     * Add a property to the object with boolean type.
     *
     * @param type the name of the object.
     * @param value the boolean to add.
     */
    fun bool(type: String, value: Boolean): ObjectBuilder

    /**
     * Add a property to the object with string type.
     *
     * @param type the name of the object.
     * @param value the string to add.
     */
    fun string(type: String, value: String): ObjectBuilder

    /**
     * Add a property to the object with identifier type.
     * This function doesn't validate the [value] string.
     *
     * @param type the name of the object.
     * @param value the identifier to add.
     */
    fun identifier(type: String, value: String): ObjectBuilder

    /**
     * Add a property to the object with code type.
     * This function doesn't validate the [value] string.
     *
     * @param type the name of the object.
     * @param value the code to add.
     */
    fun code(type: String, value: String): ObjectBuilder

    /**
     * Open a property list. Any item inserted to the returned ListBuilder
     * will be equivalent to calling [ObjectBuilder.list] on this instance.
     *
     * @param name the name of the list object.
     * @return [ListBuilder] to append items to.
     */
    fun listOpen(name: String): ListBuilder

    /**
     * Open a property list. Any item inserted to the returned ListBuilder
     * will be equivalent to calling [ObjectBuilder.list] on this instance.
     *
     * @param name the name of the list object.
     * @param action extension function on [ListBuilder] to insert the items.
     * */
    fun list(name: String, action: ListBuilder.() -> Unit): ObjectBuilder

    /**
     * Open an object with the given [name].
     *
     * @param name the name of the object.
     */
    fun objOpen(type: String, name: String): ObjectBuilder

    /**
     * Open an anonymous object with the given [type].
     *
     * @param type the name of the object.
     */
    fun objOpen(type: String): ObjectBuilder

    /**
     * Insert an object with the given [type] and [name].
     *
     * @param name the name of the object.
     * @param action the extension function to specifies the object's properties.
     */
    fun obj(type: String, name: String, action: ObjectBuilder.() -> Unit): ObjectBuilder

    /**
     * Insert an anonymous object with the given [type].
     *
     * @param type the name of the object.
     * @param action the extension function to specifies the object's properties.
     */
    fun obj(type: String, action: ObjectBuilder.() -> Unit): ObjectBuilder

    /**
     * Closes the object. Mandatory to close the builder after completion.
     */
    fun close()
}
