package com.valdavio.cache

import java.io.OutputStream

/**
 * Pushes its content into whatever stream it is given.
 */
public fun interface DataSource {
    public fun writeTo(outputStream: OutputStream)
}
