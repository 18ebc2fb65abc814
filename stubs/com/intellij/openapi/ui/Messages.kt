// Stand-in for the IDE platform's dialogs: prints them, reads answers from stdin.
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String, title: String) = println("[$title] $message")

  fun showInfoMessage(message: String, title: String) = println("($title) $message")

  /**
   * Returns Boolean; the platform's returns an int.
   */
  fun showYesNoDialog(message: String, title: String): Boolean {
    println("[$title] $message (yes/no)")
    return readlnOrNull()?.trim() == "yes"
  }
}
