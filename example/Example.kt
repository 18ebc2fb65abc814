/*
 * A console harness for the host side: it binds the guest's connection dialogs and user manager to
 * an in-memory UserModel, prints what the guest sends, and turns each input line into a model
 * change, a signal or a connection state, all under one lifetime that is never terminated.
 */
import com.intellij.cwm.frontend.connection.ConnectionDialogs
import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.openapi.client.*
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.platform.codeWithMe.connection.state.*
import com.jetbrains.rd.platform.codeWithMe.session.CodeWithMeSessionState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.unattendedHost.*
import kotlinx.coroutines.*

// The host's part, one command a line.
fun main(args: Array<String>) {
  val lt = Lifetime()
  // clientId is lateinit, so it is set before anything reads it; the stop command reuses args[0]
  // as its sender id.
  ClientSessionsUtil.clientId = ClientId(args[0])
  val dialogs = ConnectionDialogs(CoroutineScope(Dispatchers.Default))
  dialogs.exited.advise(lt) { println("exited: ${ConnectionCode.entries[it]}") }
  val manager = ThinClientUserManager(Project())
  val model = UserModel()
  manager.bindWithModel(model)
  // For the asks label, only requests fired inside UserRequestFollowingCookie.using on this thread
  // print, so the requests that the ask and stop commands fire themselves are not echoed.
  fun host(what: String) = { it: Any? -> if (what != "asks" || UserRequestFollowingCookie.isLocalChange()) println("host: $what $it") }
  model.follow.advise(lt, host("follow"))
  model.jumpTo.advise(lt, host("jump to"))
  model.followingRequest.advise(lt, host("asks"))
  model.stopFollowingRequest.advise(lt, host("asks"))
  while (true) {
    // limit 3 keeps spaces in the last part, so "user b Bob Smith" gives the name "Bob Smith"; end
    // of input ends the loop.
    val words = (readlnOrNull() ?: break).split(" ", limit = 3)
    val id = RdUserId(words.getOrElse(1) { "" })
    // lazy, so the lookup and its !! run only for the actions and run commands; an unknown id then
    // throws into the catch.
    val actions by lazy { manager.createUserActions(manager.connectableUsers[id]!!.user) }
    try {
      when (words[0]) {
        "exit" -> runBlocking { dialogs.handleState(ConnectionExited(ConnectionCode.valueOf(words[1]).code(), words.getOrNull(2))) }
        "state" -> runBlocking { dialogs.handleState(SessionStateChanged(CodeWithMeSessionState.valueOf(words[1]))) }
        "user" -> {
          // Properties go in first because setting a users entry notifies that map's views at
          // once.
          model.userProperties[id] = RdUserProperties(Property(true))
          model.users[id] = RdUserModel(id, words[2], 0)
        }
        "leave" -> {
          model.followers.remove(id)
          model.users.remove(id)
        }
        "follower" -> model.followers.add(id)
        "ask" -> model.followingRequest.fire(RdUserFollowingRequest(id, words.getOrNull(2) == "force"))
        "stop" -> model.stopFollowingRequest.fire(RdUserId(args[0]))
        "retarget" -> model.followingRetarget.fire(RdUserFollowingRetarget(model.users[id]!!, model.users[RdUserId(words[2])]!!))
        "control" -> ThinClientUnattendedHostControlHost.session.set(UnattendedHostController(UnattendedHostModel().apply {
          session.set(UnattendedHostSession().apply { kickUser.advise(lt, host("kick")) })
        }))
        "actions" -> actions.forEachIndexed { i, action -> println("$i. ${action.text}") }
        "run" -> actions[words[2].toInt()].actionPerformed()
        "users" -> println("${manager.connectableUsers.entries.map { it.value.user.name }} ${manager.me.value} ${manager.followersList}")
      }
    } catch (e: Exception) {
      println("error: $e")
    }
  }
  System.exit(0)
}
