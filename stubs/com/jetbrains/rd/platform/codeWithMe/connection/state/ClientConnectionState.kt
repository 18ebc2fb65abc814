// Stand-in for the remote-development platform's connection states.
package com.jetbrains.rd.platform.codeWithMe.connection.state

import com.jetbrains.rd.platform.codeWithMe.session.CodeWithMeSessionState

sealed interface ClientConnectionState

class ConnectionExited(private val code: Int, private val description: String?) : ClientConnectionState {
  fun code() = code

  fun description() = description
}

class SessionStateChanged(val state: CodeWithMeSessionState) : ClientConnectionState
