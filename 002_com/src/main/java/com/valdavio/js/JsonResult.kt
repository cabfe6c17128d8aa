/*
 * Base type that holds a JSON result as its raw string.
 */
package com.valdavio.js

abstract class JsonResult(val rawJsonResult: String)
