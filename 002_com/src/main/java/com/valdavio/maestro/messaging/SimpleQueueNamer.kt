/*
 * Takes every queue and topic name from QueueNamer's defaults and overrides none of them.
 */
package com.valdavio.maestro.messaging

class SimpleQueueNamer : QueueNamer
