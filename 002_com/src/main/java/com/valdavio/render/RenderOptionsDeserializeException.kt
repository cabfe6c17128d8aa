/*
 * A checked exception that only wraps another exception as its cause and adds no message of its
 * own.
 */
package com.valdavio.render

class RenderOptionsDeserializeException(innerException: Exception) : Exception(innerException)
