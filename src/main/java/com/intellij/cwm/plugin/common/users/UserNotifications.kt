/*
 * Following prompts for the guest: a question or a notice when someone asks to be followed, and a
 * notice when following moves from one user to another.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  private val title get() = CodeWithMeCommonBundle.message("following.title")

  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    // force only informs and always accepts; otherwise onAccept runs only on a yes.
    if (force) Messages.showInfoMessage(CodeWithMeCommonBundle.message("following.forced", user.name), title)
    else if (!Messages.showYesNoDialog(CodeWithMeCommonBundle.message("following.asked", user.name), title)) return
    onAccept()
  }

  fun showFollowingRetargetNotification(project: Project, from: RdUserModel, to: RdUserModel) =
    Messages.showInfoMessage(CodeWithMeCommonBundle.message("following.retarget", from.name, to.name), title)
}
