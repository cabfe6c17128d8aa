/*
 * Reads a named classpath resource into a String through Guava's Resources, decoding it as UTF-8;
 * any IOException is rethrown wrapped in an unchecked RuntimeException.
 */
package resources

import com.google.common.io.Resources
import java.io.IOException
import java.nio.charset.StandardCharsets

/**
 * Provide a consistent way for loading resources.
 *
 */
object ResourceWrangler {

    fun resourceAsString(resourceName: String): String =
            try {
                Resources.toString(
                        Resources.getResource(resourceName),
                        StandardCharsets.UTF_8
                )
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
}
