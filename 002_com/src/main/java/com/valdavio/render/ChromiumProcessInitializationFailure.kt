/*
 * An open, unchecked exception with no message or cause, which subclasses may extend.
 */
package com.valdavio.render

open class ChromiumProcessInitializationFailure : RuntimeException()
