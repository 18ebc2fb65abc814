// Stand-in for the IDE platform's EDT dispatcher.
package com.intellij.openapi.application

import java.util.concurrent.Executor
import javax.swing.SwingUtilities
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

private val edt = Executor(SwingUtilities::invokeLater).asCoroutineDispatcher()

val Dispatchers.EDT get() = edt

object ModalityState {
  fun any() = this
}

/**
 * Drops the modality, unlike the platform's context element.
 */
fun ModalityState.asContextElement() = EmptyCoroutineContext
