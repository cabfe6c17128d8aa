package com.valdavio.maestro

/*
Maestro requires state to be stored in an external service to coordinate steps and
support error recovery.
Occasionally, that service may be unavailable.

This exception is thrown when state from the service has been requested (typically
in the Maestro.step() function) and the service is unavailable.
 */
class MaestroJobDataUnavailableException : Exception("Unable to get job data, data store is unavailable.")
