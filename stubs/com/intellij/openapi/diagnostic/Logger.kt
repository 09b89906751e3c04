// Stand-in for the IDE platform's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val log: java.util.logging.Logger) {
  fun info(message: String) = log.info(message)
  fun error(message: String) = log.severe(message)
  fun error(t: Throwable) = log.log(Level.SEVERE, t.message, t)
  fun assertTrue(value: Boolean) = value.also { if (!it) error("Assertion failed") }

  companion object {
    /**
     * Unlike the platform, this puts no '#' before the class name.
     */
    fun getInstance(category: Class<*>) = getInstance(category.name)
    fun getInstance(category: String) = Logger(java.util.logging.Logger.getLogger(category))
  }
}
