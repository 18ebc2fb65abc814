// Stand-in for the IDE platform's client id and sessions.
package com.intellij.openapi.client

import com.intellij.util.Application

data class ClientId(val value: String) {
  companion object {
    val ownerId = ClientId("Host")
  }
}

object ClientSessionsUtil {
  lateinit var clientId: ClientId

  /**
   * Returns this, not a session.
   */
  fun getCurrentSession(application: Application) = this
}
