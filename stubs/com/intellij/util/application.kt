// Stand-in for the IDE platform's application.
package com.intellij.util

import javax.swing.SwingUtilities

object Application {
  fun invokeLater(runnable: () -> Unit) = SwingUtilities.invokeLater(runnable)
}

val application = Application
