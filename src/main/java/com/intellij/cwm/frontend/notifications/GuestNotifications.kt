/*
 * Error dialogs the guest sees when a connection ends or fails, each a fixed bundle key shown
 * under the connection title, plus one info message when following stops. Every error dialog runs
 * its optional onClose callback after the dialog call returns.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

object GuestNotifications {
  /**
   * message fills the text's first parameter, with null passed as an empty string; keys whose text
   * has no parameter leave it out.
   */
  private fun dialog(key: String, onClose: (() -> Unit)?, message: String? = null) {
    Messages.showErrorDialog(CodeWithMeCommonBundle.message(key, message.orEmpty()), CodeWithMeCommonBundle.message("connection.title"))
    onClose?.invoke()
  }

  fun showGuestLimitReachedDialog(onClose: (() -> Unit)?) = dialog("guest.limit.reached", onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)?) = dialog("no.retries.left", onClose)

  fun showSessionNotFoundDialog(sessionKey: String, onClose: (() -> Unit)?) = dialog("session.not.found", onClose, sessionKey)

  fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)?) = dialog("connection.declined", onClose, message)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)?) = dialog("free.session.ended", onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)?) = dialog("kicked.by.host", onClose)

  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)?) = dialog("session.ended.by.host", onClose, message)

  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)?) = dialog("host.exiting", onClose, message)

  fun showCwmErrorDialog(description: String, onClose: (() -> Unit)?) = dialog("error", onClose, description)

  fun showFollowingStoppedNotification(project: Project) =
    Messages.showInfoMessage(CodeWithMeCommonBundle.message("following.stopped"), CodeWithMeCommonBundle.message("following.title"))
}
