// Stand-in for the thin client's session state texts.
package com.jetbrains.thinclient.connection.status

import com.jetbrains.rd.platform.codeWithMe.session.CodeWithMeSessionState
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

class SessionStateMessage(val state: CodeWithMeSessionState) {
  fun text() = PlatformFrontendSplitBundle.message("session.state.$state")
}
