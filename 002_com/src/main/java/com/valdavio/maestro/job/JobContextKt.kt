/*
 * Declares an empty class with no members or behavior.
 */
package com.valdavio.maestro.job

class JobContextKt {
}
