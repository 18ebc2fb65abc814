/*
 * Shows the guest-side dialogs that close a connection to a host session. Two kinds of connection
 * state arrive through handleState. Session-state changes are first turned into ConnectionExited
 * values, while real exits go through handleExit. handleExit moves to the EDT and picks a dialog
 * by ConnectionCode, passing completeExit as the callback most dialogs run when closed. The text
 * it needs, such as bundle keys and error prefixes, comes from a packed table in the companion
 * object that is unpacked once and decoded lazily into a cache.
 */
package com.intellij.cwm.frontend.connection

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.connection.state.ClientConnectionState
import com.jetbrains.rd.platform.codeWithMe.connection.state.ConnectionExited
import com.jetbrains.rd.platform.codeWithMe.connection.state.SessionStateChanged
import com.jetbrains.rd.platform.codeWithMe.session.CodeWithMeSessionState
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.state.ConnectionStateHandler
import com.jetbrains.thinclient.connection.status.SessionStateMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles connection-state events for one coroutine scope by showing a dialog, or in some cases
 * only running the close callback.
 */
internal class ConnectionDialogs(scope: CoroutineScope) : ConnectionStateHandler(scope) {
    /**
     * Built once per instance from a decoded prefix and the current client session's clientId. It
     * also serves as the prefix of the error thrown for unhandled codes.
     */
    override val sessionKey: String = buildString {
      append(decodeString(1836814980 - 20726, -1836814980 - -(-29224).toChar().code, 129654014567878L.toInt()))
      append(ClientSessionsUtil.getCurrentSession(application).clientId.value)
    }

  /**
   * Any other state type matches no branch and is ignored.
   */
  override suspend fun handleState(state: ClientConnectionState) {
    when (state) {
      is SessionStateChanged -> processState(state.toConnectionStatus())
      is ConnectionExited -> handleExit(state.code(), state.description())
    }
  }

  override suspend fun handleExit(exitCode: Int, message: String?) {
    // ModalityState.any() lets the dialog run even while another modal dialog is open, so the exit
    // is not held back behind it.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showConnectionDialog(connectionCodeOf(exitCode), message) { completeExit(exitCode) }
    }
  }

  /**
   * onClose is not invoked for every code. WRONG_CREDENTIALS and INTERNAL_SERVER_ERROR neither
   * show anything nor call it, and the two declined codes call it without any dialog.
   */
  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    ThreadingAssertions.assertEventDispatchThread()

    when (connectionCode) {
      ConnectionCode.WRONG_CREDENTIALS -> Unit
      ConnectionCode.INTERNAL_SERVER_ERROR -> Unit
      ConnectionCode.GUEST_LOGIN_DECLINED,
      ConnectionCode.SESSION_JOIN_DECLINED -> onClose?.invoke()
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      // showErrorDialog returns only after the user closes it, so onClose runs afterwards, through
      // also.
      ConnectionCode.COMMUNICATION_FAILED -> Messages.showErrorDialog(
        PlatformFrontendSplitBundle.message(decodeString(18087660 + 19202, -18087660 - 9920, 98479323245988L.toInt())),
        PlatformFrontendSplitBundle.message(decodeString(18087660 + 19197, -18087660 - 15421, 98479323245988L.toInt()))
      ).also { onClose?.invoke() }
      ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // The message is passed on as the session key. A null message ends in an
      // IllegalArgumentException instead of a dialog.
      ConnectionCode.SESSION_NOT_FOUND -> when {
        message != null -> GuestNotifications.showSessionNotFoundDialog(sessionKey = message, onClose = onClose)
        else -> throw IllegalArgumentException(decodeString(18087660 + 19196, -18087660 - 30754, 98479323245988L.toInt()))
      }

      ConnectionCode.CONNECTION_DECLINED -> GuestNotifications
        .showCwmConnectionDeclinedDialog(message = message, onClose = onClose)

      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionCode.SESSION_ENDED_BY_HOST -> GuestNotifications
        .showSessionEndedByHostDialog(message = message, onClose = onClose)

      ConnectionCode.HOST_NOT_RESPONDING -> GuestNotifications
        .showCwmHostExitingDialog(message = message, onClose = onClose)

      // When no message is given, a bundle text is used as the description.
      ConnectionCode.PROTOCOL_NEGOTIATION_FAILED,
      ConnectionCode.GATEWAY_ERROR ->
        GuestNotifications.showCwmErrorDialog(description = message
                                                ?: CodeWithMeCommonBundle.message(decodeString(18087660 + 19199, -18087660 - 28300, 98479323245988L.toInt())), onClose = onClose)

      else -> error(sessionKey + decodeString(18087660 + 19198, 18087660 + 11430, 98479323245988L.toInt()) + connectionCode)
    }
  }

  /**
   * Maps three session states to a code and its state text, then packs the pair into a
   * ConnectionExited. Any other state raises IllegalStateException through error().
   */
  private fun SessionStateChanged.toConnectionStatus(): ConnectionExited =
    when (state) {
      CodeWithMeSessionState.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to SessionStateMessage(CodeWithMeSessionState.UserDeclined).text()
      CodeWithMeSessionState.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to SessionStateMessage(CodeWithMeSessionState.OtherControllerLaunched).text()
      CodeWithMeSessionState.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to SessionStateMessage(CodeWithMeSessionState.GuestLimitReached).text()
      else -> error(decodeString(1775605290 - (-20105).toChar().code, 1775605290 - (-21606).toChar().code, 77560294981874L.toInt()) + state)
    }.let { (status, description) -> ConnectionExited(status.code(), description) }

  companion object {
    /**
     * Seven masks are used in turn, by position within a segment, during unpacking.
     */
    private val segmentMasks = intArrayOf(118, 36, 92, 92, 30, 88, 87)

    /**
     * Has 256 entries because decodeString indexes it by the low byte of a char.
     */
    private val substitutionTable = intArrayOf(
      198, 3, 142, 50, 10, 23, 252, 74, 219, 67,
      15, 26, 136, 88, 172, 218, 135, 221, 223, 140,
      33, 51, 124, 184, 117, 230, 126, 143, 28, 200,
      13, 9, 44, 82, 79, 55, 217, 108, 176, 254,
      8, 234, 205, 154, 244, 63, 181, 93, 240, 145,
      39, 100, 69, 90, 224, 21, 237, 71, 131, 16,
      43, 7, 253, 78, 87, 42, 228, 81, 229, 159,
      97, 227, 11, 106, 120, 235, 104, 173, 20, 167,
      127, 236, 243, 56, 248, 129, 105, 119, 30, 123,
      195, 151, 175, 102, 194, 241, 245, 27, 4, 166,
      204, 103, 141, 249, 91, 32, 185, 153, 196, 57,
      211, 107, 94, 38, 192, 210, 231, 84, 49, 174,
      161, 208, 216, 70, 238, 116, 59, 0, 180, 52,
      22, 54, 152, 212, 242, 171, 58, 193, 133, 139,
      199, 19, 121, 29, 47, 157, 247, 115, 72, 110,
      246, 98, 73, 53, 158, 31, 80, 112, 61, 232,
      66, 201, 111, 34, 134, 95, 148, 177, 5, 225,
      6, 170, 85, 209, 215, 12, 41, 179, 18, 122,
      178, 137, 186, 25, 2, 14, 233, 147, 203, 36,
      138, 255, 45, 109, 99, 183, 160, 17, 162, 118,
      75, 64, 202, 46, 214, 187, 83, 165, 113, 190,
      35, 168, 251, 164, 206, 125, 76, 60, 89, 65,
      92, 155, 189, 68, 86, 1, 128, 146, 37, 191,
      96, 101, 62, 150, 182, 222, 48, 207, 77, 149,
      163, 40, 24, 239, 130, 188, 169, 250, 213, 220,
      226, 114, 156, 132, 144, 197
    )

    /**
     * Both arrays share indices: encodedStrings holds the unpacked entries and decodedStrings
     * caches their decoded forms.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    init {
      // Nine slots are filled here. The first call yields one entry and returns 1; the second call
      // starts at that slot and yields a 30-char segment plus seven one-char segments.
      val strings = arrayOfNulls<String>(9)
      val count = unpackStrings("  ", 2, 68, strings, 0)
      unpackStrings("                              \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 \u0001 ", 30, 21, strings, count)
      encodedStrings = strings
      decodedStrings = arrayOfNulls(strings.size)
    }

    // Splits length-prefixed segments of the packed data and unmasks each of them into the table.
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // count is the next free slot in target and is returned, so a later call can continue from
      // it.
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        // The do-while below touches at least one char, so a zero-length segment would throw.
        val chars = data.substring(position, position + length).toCharArray()
        var i = 0
        do {
          // Each char is XORed with the key and the mask for its position, so position 7 reuses
          // the mask of position 0.
          chars[i] = (chars[i].code xor (key xor segmentMasks[i % segmentMasks.size])).toChar()
          i++
        } while (i < chars.size)
        target[count++] = String(chars).intern()
        position += length
        if (position >= data.length) return count
        // After each segment, the next char gives the length of the following segment, and
        // position then moves past it.
        length = data[position].code
        position++
      }
    }

    // Decodes one entry of the packed string table once and caches the result.
    private fun decodeString(id: Int, mask: Int, key: Int): String {
      // The index is kept to 16 bits, but it must fall below the table size, and that entry must
      // be filled, or the lookup throws.
      val index = (id xor key xor 0x2449) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first encoded char picks a shift that is taken from both key bytes.
        val shift = substitutionTable[chars[0].code and 0xff]
        val mixed = mask xor key
        var low = (mixed and 0xff) - shift
        // Wraps into 0..255. For example, a low byte of 10 with a shift of 200 gives -190, which
        // becomes 66.
        if (low < 0) {
          low += 256
        }
        var high = ((mixed and 0xffff) ushr 8) - shift
        if (high < 0) {
          high += 256
        }
        // Even positions use the low key byte and odd positions the high one. Each key is then
        // rotated right by 3 within 8 bits and XORed with the char just decoded, so every later
        // char depends on the earlier ones.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor low).toChar()
            // A low value of 1 rotates to 32 (0 from ushr 3, 32 from shl 5) before the XOR.
            low = (((low ushr 3) or (low shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor high).toChar()
            high = (((high ushr 3) or (high shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Caching means each entry is decoded only on its first request.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }


}
