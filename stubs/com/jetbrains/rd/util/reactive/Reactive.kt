// Stand-in for the rd library's reactive entities.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Signal<T> {
  private val handlers = mutableListOf<(T) -> Unit>()

  fun fire(value: T) = handlers.toList().forEach { it(value) }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }
}

class Property<T>(initial: T) {
  private val changes = Signal<T>()
  var value = initial
    set(value) {
      if (field == value) return
      field = value
      changes.fire(value)
    }

  fun set(value: T) { this.value = value }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    handler(value)
  }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

class ViewableMap<K : Any, V : Any> {
  private val map = LinkedHashMap<K, Pair<V, Lifetime>>()
  private val added = Signal<K>()
  val entries get() = map.mapValues { it.value.first }.entries

  operator fun get(key: K) = map[key]?.first

  operator fun set(key: K, value: V) {
    remove(key)
    map[key] = value to Lifetime()
    added.fire(key)
  }

  /**
   * Returns nothing, while rd's map returns the removed value.
   */
  fun remove(key: K) = map.remove(key)?.second?.terminate()

  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    map.forEach { (key, entry) -> handler(entry.second, key, entry.first) }
    added.advise(lifetime) { key -> map[key]?.let { handler(it.second, key, it.first) } }
  }
}

class ViewableList<V> {
  private val list = mutableListOf<Pair<V, Lifetime>>()
  private val added = Signal<Int>()

  fun add(value: V) {
    list += value to Lifetime()
    added.fire(list.lastIndex)
  }

  /**
   * Returns Unit or null, while rd's list returns a Boolean.
   */
  fun remove(value: V) = list.find { it.first == value }?.let { list -= it; it.second.terminate() }

  fun view(lifetime: Lifetime, handler: (Lifetime, Int, V) -> Unit) {
    list.forEachIndexed { index, (value, lt) -> handler(lt, index, value) }
    added.advise(lifetime) { index -> list[index].let { (value, lt) -> handler(lt, index, value) } }
  }
}
