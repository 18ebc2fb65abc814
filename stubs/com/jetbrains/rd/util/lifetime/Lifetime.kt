// Stand-in for the rd library's lifetimes.
package com.jetbrains.rd.util.lifetime

class Lifetime {
  /**
   * Unsynchronized here, unlike rd lifetimes, which support concurrent use.
   */
  private val actions = mutableListOf<() -> Unit>()
  private var isAlive = true

  fun onTermination(action: () -> Unit) {
    if (isAlive) actions += action else action()
  }

  fun terminate() {
    if (!isAlive) return
    isAlive = false
    actions.asReversed().forEach { it() }
  }
}
