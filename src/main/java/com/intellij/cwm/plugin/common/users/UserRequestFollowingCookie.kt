/*
 * Per-thread flag, true only while a block given to using runs on that thread.
 */
package com.intellij.cwm.plugin.common.users

object UserRequestFollowingCookie {
  private val local = ThreadLocal.withInitial { false }

  fun isLocalChange(): Boolean = local.get()

  fun using(block: () -> Unit) {
    local.set(true)
    try {
      block()
    } finally {
      local.set(false)
    }
  }
}
