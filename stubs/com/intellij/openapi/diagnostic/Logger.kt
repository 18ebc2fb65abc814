// Stand-in for the IDE platform's logger, over java.util.logging.
package com.intellij.openapi.diagnostic

class Logger(private val logger: java.util.logging.Logger) {
  val isDebugEnabled get() = logger.isLoggable(java.util.logging.Level.FINE)

  fun debug(message: String) = logger.fine(message)

  companion object {
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}
