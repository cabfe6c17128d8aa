package com.valdavio.maestro

/*
Exception thrown for reporting that a client tried to change state for a job that has
been frozen.
 */
class MaestroJobFrozenException : Exception("Job has been frozen.  No further changes allowed.")
