package com.valdavio.maestro

/*
Exception thrown for reporting that a client passed a jobID that is invalid.
 */
class MaestroInvalidJobID(slug: String) : Exception("Invalid JobID:" + slug)
