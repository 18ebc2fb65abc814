/*
 * Binds a thin-client user manager to a shared UserModel. It mirrors the model's users, followers,
 * lead and connection states into the base manager's reactive collections, and turns local follow,
 * stop and jump actions into model writes or signals. bindWithModel must run before any other
 * override, because they all read the lateinit model. Incoming follow and stop requests that this
 * client fired itself inside UserRequestFollowingCookie.using are ignored, so a local request is
 * not handled twice.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.mode.ThinClientMode
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

@Suppress("Reformat")
internal class ThinClientUserManager(project: Project) : UserManager(project) {
  /**
   * Assigned only in bindWithModel; any override called before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  internal fun bindWithModel(userModel: UserModel) {
    model = userModel
    connectableUsers.view(serviceLifetime) { lt, _, connectableUser ->
      // mirror the model's connected state into the connectable user
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(lt, connectableUser.connected)
    }
    // The registered object is a new sanitized copy, not the instance stored in model.users.
    model.users.view(serviceLifetime) { lt, _, rdUserModel ->
      registerUser(lt, sanitizeUser(rdUserModel))
    }
    model.followers.view(serviceLifetime) { lt, _, userId ->
      val rdUserModel = model.users[userId] ?: error("...$userId...")
      if (logger.isDebugEnabled) logger.debug("...${rdUserModel.userId.clientIdValue}...${rdUserModel.name}")
      // The entry is tied to lt, so it leaves followersList when the follower entry is removed.
      followersList.addUnique(lt, rdUserModel)
    }
    model.follow.advise(serviceLifetime) { userId ->
      if (userId == null) {
        if (logger.isDebugEnabled) logger.debug("...")
      }
      else {
        if (logger.isDebugEnabled) logger.debug("...$userId")
      }
      // A null id, or an id missing from model.users, clears the lead.
      leadProperty.value = userId?.let { model.users[it] }
    }
    model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange()) return@advise
      val rdUserModel = model.users[request.userId] ?: error("...${request.userId}...")
      if (logger.isDebugEnabled) logger.debug("...${rdUserModel.userId.clientIdValue}...${rdUserModel.name}")
      UserNotifications.askForFollowOtherUser(project, rdUserModel, request.force) { startFollowing(rdUserModel) }
    }
    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange()) return@advise
      // Throws IllegalStateException if the stop request names someone other than the local user.
      check(me.value?.userId == userId) { "..." }
      if (lead.value != null) {
        if (logger.isDebugEnabled) logger.debug("...")
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }
    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }
    // Deferred to the application's event queue, so the session is enabled only after every
    // subscription above exists.
    application.invokeLater { sessionEnabledProperty.set(true) }
  }

  /**
   * Keeps id and colour bucket and strips every character matched by the regex from the name.
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel =
    RdUserModel(user.userId, RdConstants.notAllowedNameCharactersRegex.replace(user.name, ""), user.colorBucket)

  override val cwmActionsAllowed: Boolean
    get() = !ThinClientMode.isRestricted()

  override fun jumpTo(user: RdUserModel) {
    if (logger.isDebugEnabled) logger.debug("...${user.userId}")
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // singleOrNull yields null when no entry or more than one entry matches, and that null write
    // stops following.
    model.follow.value = model.users.entries.singleOrNull { (_, u) -> u.userId == user.userId }?.key
    // The snapshot is a new Property taken after the write to follow.
    recentLead = Property(lead.value)
  }

  override fun stopFollowing() {
    // Captured before clearing, so recentLead keeps the user who was just being followed.
    val oldValue = Property(lead.value)

    model.follow.value = null
    recentLead = oldValue
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? = model.users[id]

  override fun getUserProperties(user: RdUserModel): RdUserProperties? = model.userProperties[user.userId]

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val controller = ThinClientUnattendedHostControlHost.getInstance().session.value?.model
    val session = controller?.session?.value
    // The kick action is offered only while an unattended host session exists and the target is
    // not the host.
    return if (session == null || user.isHost) {
      super.createUserActions(user)
    } else {
      super.createUserActions(user) + listOf(
        Separator(),
        createKickAction(session, user)
      )
    }
  }

  companion object {
    private val logger = Logger.getInstance(ThinClientUserManager::class.java)
  }
}
