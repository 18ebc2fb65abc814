/*
 * Data and reactive channels shared by both sides of a session: users keyed by id along with their
 * connection properties, the follower list and the followed user. It also holds signals for follow
 * requests, stop requests, retargets and jumps, plus the unattended host's session with its kick
 * signal.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.*

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties(val connected: Property<Boolean>)

data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)

class UserModel {
  val users = ViewableMap<RdUserId, RdUserModel>()
  val userProperties = mutableMapOf<RdUserId, RdUserProperties>()
  val followers = ViewableList<RdUserId>()
  val follow = Property<RdUserId?>(null)
  val followingRequest = Signal<RdUserFollowingRequest>()
  val stopFollowingRequest = Signal<RdUserId>()
  val followingRetarget = Signal<RdUserFollowingRetarget>()
  val jumpTo = Signal<RdUserId>()
}

class UnattendedHostModel {
  val session = Property<UnattendedHostSession?>(null)
}

class UnattendedHostSession {
  val kickUser = Signal<RdUserId>()
}
