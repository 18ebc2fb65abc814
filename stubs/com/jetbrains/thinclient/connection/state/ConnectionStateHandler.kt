// Stand-in for the thin client's connection state handler.
package com.jetbrains.thinclient.connection.state

import com.jetbrains.rd.platform.codeWithMe.connection.state.ClientConnectionState
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.*

abstract class ConnectionStateHandler(private val scope: CoroutineScope) {
  val exited = Signal<Int>()
  abstract val sessionKey: String

  abstract suspend fun handleState(state: ClientConnectionState)

  abstract suspend fun handleExit(exitCode: Int, message: String?)

  protected suspend fun processState(state: ClientConnectionState) = handleState(state)

  protected fun completeExit(exitCode: Int) {
    scope.cancel()
    exited.fire(exitCode)
  }

  protected fun connectionCodeOf(exitCode: Int) = ConnectionCode.entries[exitCode]
}
