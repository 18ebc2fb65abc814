// Stand-in for the remote-development platform's session states.
package com.jetbrains.rd.platform.codeWithMe.session

enum class CodeWithMeSessionState { UserDeclined, OtherControllerLaunched, GuestLimitReached }
