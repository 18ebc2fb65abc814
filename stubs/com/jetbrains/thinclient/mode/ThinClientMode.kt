// Stand-in for the thin client's mode.
package com.jetbrains.thinclient.mode

object ThinClientMode {
  fun isRestricted() = java.lang.Boolean.getBoolean("thinclient.restricted")
}
