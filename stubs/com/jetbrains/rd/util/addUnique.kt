// Stand-in for the rd library's collection helper.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  // Skips rd's duplicate check.
  add(value)
  lifetime.onTermination { remove(value) }
}
