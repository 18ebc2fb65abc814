/*
 * Checks the guest-side connection dialogs and user manager against an in-memory UserModel through
 * their printed dialogs, their signals and their state. JUnit makes a new instance per test, so
 * every test starts from fresh fields: dialogs whose exit codes collect into got, a manager bound
 * to the model, and two joined users, me and one whose name holds a control character. Dialog text
 * is captured by swapping System.out, and yes/no answers are fed through System.in.
 */
import com.intellij.cwm.frontend.connection.ConnectionDialogs
import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.openapi.client.*
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.platform.codeWithMe.connection.state.*
import com.jetbrains.rd.platform.codeWithMe.session.CodeWithMeSessionState.*
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.unattendedHost.*
import java.io.*
import kotlinx.coroutines.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GuestSessionTest {
  /**
   * Runs before the field initializers below, because Kotlin initializes in declaration order, so
   * the joins already see client id me.
   */
  init {
    ClientSessionsUtil.clientId = ClientId("me")
    // The unattended host control is a global object, so a session set by an earlier test is
    // cleared.
    ThinClientUnattendedHostControlHost.session.set(null)
  }
  private val got = mutableListOf<Any?>()
  private val dialogs = ConnectionDialogs(CoroutineScope(Job())).apply { exited.advise(Lifetime()) { got += it } }
  private val model = UserModel()
  private val manager = ThinClientUserManager(Project()).apply { bindWithModel(model) }
  private val me = join("me")
  private val bob = join("b", "B\u0007ob")

  private fun join(id: String, name: String = id) = RdUserId(id).also {
    model.userProperties[it] = RdUserProperties(Property(true))
    model.users[it] = RdUserModel(it, name, 0)
  }

  private fun user(id: RdUserId) = manager.connectableUsers[id]!!.user

  private fun actions(id: RdUserId) = manager.createUserActions(user(id))

  /**
   * System.out is restored in finally even when the block throws, and runBlocking lets suspending
   * calls run inside.
   */
  private fun output(block: suspend () -> Unit) = ByteArrayOutputStream().also {
    val stdout = System.out
    System.setOut(PrintStream(it))
    try { runBlocking { block() } } finally { System.setOut(stdout) }
  }.toString()

  @Test
  fun `exit dialogs`() {
    assertEquals("[Connection] The host ended the session. bye\n", output { dialogs.handleState(ConnectionExited(11, "bye")) })
    output { dialogs.handleExit(5, null) }
    assertThrows<IllegalArgumentException> { output { dialogs.handleExit(7, null) } }
    assertEquals(listOf(11, 5), got)
  }

  @Test
  fun `session states`() {
    assertEquals("[Connection] Declined. The host declined your request to join.\n", output { dialogs.handleState(SessionStateChanged(UserDeclined)) })
    // This state is expected to fail a check, and only UserDeclined is expected to have fired
    // exited, with 8.
    assertThrows<IllegalStateException> { output { dialogs.handleState(SessionStateChanged(OtherControllerLaunched)) } }
    assertEquals(listOf(8), got)
  }

  @Test
  fun `users`() {
    model.followers.add(bob)
    model.userProperties[bob]!!.connected.set(false)
    // Waits for everything queued earlier with invokeLater, so the state below is read after that
    // work has run.
    javax.swing.SwingUtilities.invokeAndWait {}
    val state = { listOf(manager.connectableUsers[bob]?.connected?.value, manager.me.value, manager.followersList.toList()) }
    // Expects bob's connected to mirror userProperties, the control character to be dropped from
    // his name and the session to be enabled.
    assertEquals(listOf(false, user(me), listOf(model.users[bob]), "Bob", true), state() + user(bob).name + manager.sessionEnabledProperty.value)
    model.followers.remove(bob)
    model.users.remove(bob)
    model.users.remove(me)
    assertEquals(listOf(null, null, listOf<Any>()), state())
  }

  @Test
  fun `following`() {
    manager.startFollowing(user(bob))
    assertEquals(listOf(bob, "Stop following"), listOf(model.follow.value, actions(bob)[0].text))
    manager.stopFollowing()
    // The yes/no prompt reads this no, so follow stays null while recentLead is still expected to
    // become bob.
    System.setIn("no\n".byteInputStream())
    output { model.followingRequest.fire(RdUserFollowingRequest(bob, false)) }
    assertEquals(listOf(null, model.users[bob]), listOf(model.follow.value, manager.recentLead.value))
    model.followingRequest.fire(RdUserFollowingRequest(bob, true))
    assertEquals(bob, model.follow.value)
    model.stopFollowingRequest.fire(me)
    assertNull(model.follow.value)
    assertEquals("(Following) Now following me instead of B\u0007ob.\n", output { model.followingRetarget.fire(RdUserFollowingRetarget(model.users[bob]!!, model.users[me]!!)) })
  }

  @Test
  fun `requests and jumps`() {
    listOf(model.followingRequest, model.stopFollowingRequest, model.jumpTo).forEach { it.advise(Lifetime()) { got += it } }
    manager.requestFollowing(user(bob), true)
    manager.requestStopFollowing(user(bob))
    manager.jumpTo(user(bob))
    assertEquals(listOf(RdUserFollowingRequest(bob, true), bob, bob, null), got + model.follow.value)
  }

  @Test
  fun `actions and kick`() {
    // The id Host equals ClientId.ownerId, so this user counts as the host.
    val host = join("Host")
    assertEquals(listOf("Follow", "Jump to", "Ask to follow me", "Ask to stop following me", 0), actions(bob).map { it.text } + actions(me).size)
    val session = UnattendedHostSession().apply { kickUser.advise(Lifetime()) { got += it } }
    ThinClientUnattendedHostControlHost.session.set(UnattendedHostController(UnattendedHostModel().also { it.session.set(session) }))
    // With a kick session and restricted mode, bob's actions are expected to shrink to a separator
    // and Kick.
    System.setProperty("thinclient.restricted", "true")
    assertEquals(listOf("---", "Kick", 0), actions(bob).map { it.text } + actions(host).size)
    System.clearProperty("thinclient.restricted")
    // Outside restricted mode, Kick is still expected to be last, so this fires kickUser with bob.
    actions(bob).last().actionPerformed()
    assertEquals(listOf(bob), got)
  }
}
