// Stand-in for the thin client's unattended host control.
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.UnattendedHostModel
import com.jetbrains.rd.util.reactive.Property

class UnattendedHostController(val model: UnattendedHostModel)

object ThinClientUnattendedHostControlHost {
  val session = Property<UnattendedHostController?>(null)

  fun getInstance() = this
}
