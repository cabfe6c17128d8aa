/*
 * Exception subclass that always carries the message "Bad job type".
 */
package com.valdavio.maestro.job

class InvalidJobDataType : Exception("Bad job type")
