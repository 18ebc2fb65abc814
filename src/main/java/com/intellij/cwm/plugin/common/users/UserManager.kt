/*
 * Shared base for the session's user list. It keeps connectable users by id in a reactive map, the
 * local user in me, the lead and the recent lead, and the followers. It builds per-user actions
 * over abstract follow, jump and request methods that subclasses implement. registerUser ties each
 * entry to a lifetime whose end removes that entry again.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.*
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

val RdUserModel.isHost: Boolean
  get() = userId.clientIdValue == ClientId.ownerId.value

abstract class UserManager(val project: Project) {
  /**
   * connected starts false until someone sets it.
   */
  class ConnectableUser(val user: RdUserModel, val connected: Property<Boolean> = Property(false))

  val serviceLifetime = Lifetime()
  val connectableUsers = ViewableMap<RdUserId, ConnectableUser>()
  val me = Property<RdUserModel?>(null)
  protected val leadProperty = Property<RdUserModel?>(null)
  val lead get() = leadProperty
  var recentLead = Property<RdUserModel?>(null)
  val followersList = mutableListOf<RdUserModel>()
  val sessionEnabledProperty = Property(false)
  /**
   * When a subclass makes this false, createUserActions returns no actions.
   */
  open val cwmActionsAllowed = true

  fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    connectableUsers[user.userId] = ConnectableUser(user)
    // Decided once at registration, so the termination handler clears me only for the local user.
    val isMe = user.userId.clientIdValue == ClientSessionsUtil.getCurrentSession(application).clientId.value
    if (isMe) me.set(user)
    lifetime.onTermination {
      connectableUsers.remove(user.userId)
      if (isMe) me.set(null)
    }
  }

  abstract fun jumpTo(user: RdUserModel)

  abstract fun startFollowing(user: RdUserModel)

  abstract fun stopFollowing()

  abstract fun requestFollowing(user: RdUserModel, force: Boolean)

  abstract fun requestStopFollowing(user: RdUserModel)

  abstract fun getUserById(id: RdUserId): RdUserModel?

  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  open fun createUserActions(user: RdUserModel): List<AnAction> {
    // Example: with lead bob, bob's list starts with stop following; with any other lead, it
    // starts with follow. The local user always gets an empty list.
    if (!cwmActionsAllowed || user.userId == me.value?.userId) return emptyList()
    return listOf(
      if (lead.value?.userId == user.userId) action("action.stop.following") { stopFollowing() }
      else action("action.follow") { startFollowing(user) },
      action("action.jump.to") { jumpTo(user) },
      action("action.request.following") { requestFollowing(user, false) },
      action("action.request.stop.following") { requestStopFollowing(user) }
    )
  }

  protected fun createKickAction(session: UnattendedHostSession, user: RdUserModel) =
    action("action.kick") { session.kickUser.fire(user.userId) }

  /**
   * The label is resolved from the bundle once, when the action is built.
   */
  private fun action(key: String, perform: () -> Unit) = AnAction(CodeWithMeCommonBundle.message(key), perform)
}
