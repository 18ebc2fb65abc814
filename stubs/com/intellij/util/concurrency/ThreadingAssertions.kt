// Stand-in for the IDE platform's threading assertions.
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
  fun assertEventDispatchThread() = check(SwingUtilities.isEventDispatchThread())
}
