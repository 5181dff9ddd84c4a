/*
 * Keeps one OkHttp WebSocket to the signaling server and sends JSON requests over it.
 * createOkHttpClient records one of four actions and either runs it on the socket already held or
 * opens a new socket whose onOpen runs it. Each action builds its JSON through WebSocketJsonParser
 * inside an RxJava Observable and ends in sendJson, and errors go to
 * RoomSignalingEvents.onChannelError. Incoming text is handed straight to OnMessageCallback. While
 * ICE is reported down, ordinary messages are queued for notifyIceConnectionChange to flush, and
 * the set*Parameters methods must run before the action that reads them.
 */
package com.galrinex.sdk.api.signaling

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.galrinex.sdk.extensions.logCs
import com.galrinex.sdk.extensions.logError
import com.galrinex.sdk.helpers.MySharedPrefs
import com.galrinex.sdk.interfaces.OnMessageCallback
import com.galrinex.sdk.interfaces.RoomSignalingEvents
import com.galrinex.sdk.model.JsonMessage
import com.galrinex.sdk.model.connection.CallConnectionParameters
import com.galrinex.sdk.model.connection.LoginParameters
import com.galrinex.sdk.model.connection.ReconnectParameters
import com.galrinex.sdk.model.originUrl
import com.galrinex.sdk.ui.CallContainerFragment
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import rx.Observable
import rx.Observer
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

class WebSocketClient(
  private var signalingEvents: RoomSignalingEvents?,
  val onMessageCallback: OnMessageCallback,
  private val gson: Gson,
  val context: Context
) : WebSocketListener() {

  /**
   * Action codes stored by createOkHttpClient and dispatched in handleSocketAction.
   */
  companion object {
    const val ACTION_JOIN = 0
    const val ACTION_LOGIN = 1
    const val ACTION_AUTH = 2
    const val ACTION_RECONNECT = 3
  }

  var webSocket: WebSocket? = null
  /**
   * Holds messages sent while ICE is down, and notifyIceConnectionChange flushes or discards them.
   */
  private val jsonQueue = ArrayList<String>()
  /**
   * Starts true, so messages sent before any ICE report go out directly.
   */
  private var isIceConnected = true
  private var socketAction: Int = 0
  private var callConnectionParameters: CallConnectionParameters? = null
  private var loginParameters: LoginParameters? = null
  private var reconnectParameters: ReconnectParameters? = null
  private var joinCallId: Int = 0
  private var authCallId: Int = 0

  private fun actionAuth() {
    // The single emitted item only triggers map, and its value is ignored.
    Observable.just(null)
      .map {
        JsonMessage(WebSocketJsonParser.apiAuthRequestJson(gson, authCallId))
      }
      .subscribe(jsonObserver)
  }

  private fun actionJoin() {
    val videoCodecsSupport = HashMap<String, Int>()
    Log.d("WebSocket client", "h264Support: "+ MySharedPrefs(context).h264Support )
    videoCodecsSupport["VP8"] = 1
    // VP8 is always advertised as 1, while H264 gets 1 or 0 from the same stored preference
    // SDPObserver uses for codec rewriting.
    videoCodecsSupport["H264"] = if(MySharedPrefs(context).h264Support) 1 else 0
    logCs("Sending socket action Join. Direct code? ${callConnectionParameters?.isDirectCode()}")

    // If setCallConnectionParameters was never called, parameters!! throws inside map, and the
    // exception reaches jsonObserver.onError as a channel error.
    Observable.just(callConnectionParameters)
      .map { parameters ->
        JsonMessage(
          WebSocketJsonParser.joinJson(
            gson,
            parameters!!,
            joinCallId,
            videoCodecsSupport
          )
        )
      }
      .subscribe(jsonObserver)
  }

  private fun actionLogin() {
    logCs("Sending socket action Login")
    Observable.just(loginParameters)
      .map { parameters ->
        WebSocketJsonParser.loginJson(
          parameters!!.gcmToken,
          parameters.authToken,
          gson
        )
      }
      .subscribe(object : Observer<String> {
        override fun onError(e: Throwable) {
          logError("WebSocketClient login onError $e")
          logCs(e)
          signalingEvents?.onChannelError(e)
        }

        override fun onNext(json: String) {
          // The login message carries tokens, so it is not logged
          sendJson(json, shouldLogMessage = false)
        }

        // The ping is sent right after the single login message completes.
        override fun onCompleted() {
          actionPing()
        }
      })
  }

  private fun actionReconnect() {
    logCs("Sending socket action Reconnect")
    Observable.just(reconnectParameters)
      .map {
        val id = reconnectParameters!!.id
        val callId = reconnectParameters!!.callId
        WebSocketJsonParser.reconnectJson(gson, id, callId)
      }
      .subscribe(object : Observer<String> {
        override fun onCompleted() {
        }

        override fun onError(e: Throwable) {
          logCs(e)
          signalingEvents?.onChannelError(e)
        }

        override fun onNext(json: String) {
          // Sent as high priority, so it goes out even while ICE is reported disconnected.
          sendJson(json, true)
        }
      })
  }

  private fun handleSocketAction() {
    when (socketAction) {
      ACTION_JOIN -> actionJoin()
      ACTION_LOGIN -> actionLogin()
      ACTION_AUTH -> actionAuth()
      ACTION_RECONNECT -> actionReconnect()
      else -> logError("Unknown socket action $socketAction")
    }
  }

  fun actionPing() {
    Observable.just(null)
      .map { JsonMessage(WebSocketJsonParser.pingJson(gson)) }
      .subscribe(jsonObserver)
  }

  /**
   * Close socket connection
   *
   * @param closeCode WebSocket close code
   */
  fun closeSocketChannel(closeCode: Int) {
    try {
      // The reference is cleared, also on either exception, so the next createOkHttpClient builds
      // a new connection instead of using the closing socket.
      webSocket?.close(closeCode, "Closing channel")
      webSocket = null
    } catch (e: IOException) {
      webSocket = null
      logError("closeSocketChannel $e")
      logCs(e)
    } catch (e: IllegalStateException) {
      webSocket = null
      logError("closeSocketChannel $e")
      logCs(e)
    }
  }

  fun createOkHttpClient(url: String, socketAction: Int) {
    this.socketAction = socketAction
    logCs("WebSocketClient createOkHttpClient action $socketAction, url $url, origin ${originUrl()}")

    // An open socket is reused, and the action is sent at once without reconnecting.
    if (webSocket != null) {
      handleSocketAction()
    } else {
      OkHttpClient().newBuilder().apply {
        connectTimeout(30, TimeUnit.SECONDS)
        readTimeout(30, TimeUnit.SECONDS)
        writeTimeout(30, TimeUnit.SECONDS)
      }.build().let { client ->
        Request.Builder()
          .url(url)
          .addHeader("origin", originUrl())
          .apply {
            if (CallContainerFragment.isGalrinexApp) {
              // The User-Agent header is added only when CallContainerFragment.isGalrinexApp is
              // true.
              addHeader("User-Agent", "AndroidGalrinex/" + CallContainerFragment.appVersion)
            }
          }
          .build()
          .also { request ->
            client.newWebSocket(request, this)
            // The connect call queued by newWebSocket still runs after shutdown, but the client
            // accepts no further asynchronous calls. The webSocket field is only set later in
            // onOpen.
            client.dispatcher().executorService().shutdown()
          }
      }
    }
  }

  /**
   * Shared sink for actions that wrap their JSON in JsonMessage, passing each message's
   * shouldLogMessage flag on to sendJson.
   */
  var jsonObserver: Observer<JsonMessage> = object : Observer<JsonMessage> {
    override fun onCompleted() {}

    override fun onNext(message: JsonMessage) {
      sendJson(message.json, shouldLogMessage = message.shouldLogMessage)
    }

    override fun onError(e: Throwable) {
      logError("WebSocketClient jsonObserver error $e")
      logCs(e)
      signalingEvents?.onChannelError(e)
    }
  }

  @Suppress("unused")
  fun logUserOut() {
    logCs("Sending socket action Logout")
    Observable.just(null)
      .map {
        JsonMessage(WebSocketJsonParser.logoutJson(gson))
      }
      .subscribe(jsonObserver)
  }

  fun notifyIceConnectionChange(isConnected: Boolean) {
    isIceConnected = isConnected
    if (isIceConnected) {
      // Queued messages go through sendJson again, and since isIceConnected is already true they
      // are sent rather than queued again.
      for (json in jsonQueue) {
        sendJson(json)

      }
      jsonQueue.clear()
    } else {
      jsonQueue.clear()
      // Losing ICE discards queued messages and drops the socket reference without closing it, so
      // the next createOkHttpClient opens a new socket.
      webSocket = null
    }
  }

  override fun onClosed(webSocket: WebSocket?, code: Int, reason: String?) {
    // Only a close of the current socket is reported, so a close arriving from a replaced socket
    // is ignored.
    if (webSocket == this.webSocket) {
      signalingEvents?.onChannelClose()
      this.webSocket = null
    }
  }

  override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
    // Unlike onClosed, a failure is also reported when no socket is held yet, such as a connection
    // attempt failing before onOpen.
    if (this.webSocket == null || this.webSocket == ws) {
      logError("WebSocketClient onFailure $t")
      signalingEvents?.onChannelError(t)
      this.webSocket = null
    }
  }

  override fun onMessage(webSocket: WebSocket?, text: String) {
    onMessageCallback.onMessage(text)
  }

  override fun onOpen(ws: WebSocket, response: Response) {
    // A socket still held is closed with CLOSE_SOCKET and logged before the new one replaces it,
    // so at most one stays referenced.
    if(this.webSocket != null) {
      this.webSocket!!.close(
        GalrinexClientImpl.CLOSE_SOCKET,
        "Closing channel"
      )
      logCs(RuntimeException("WebSocketClient closing socket before open"))
    }
    this.webSocket = ws
    signalingEvents?.onSocketOpen()
    // On a new connection the pending action runs only here, after the socket is open.
    handleSocketAction()
  }

  fun sendJson(json: String, isHighPriority: Boolean = false, shouldLogMessage: Boolean = true) {
    // With ICE down, sendJson(json) queues the message, while sendJson(json, true) sends it. A
    // null webSocket makes the send a silent no-op.
    if (isIceConnected || isHighPriority) {
      try {
        if (shouldLogMessage) {
          logCs("Sending json $json")
        }
        webSocket?.send(json)
      } catch (e: Exception) {
        // Any send exception drops the socket reference, so the next createOkHttpClient connects
        // again.
        webSocket = null
        logError("SendJson failed $e")
        logCs(e)
      }
    } else {
      jsonQueue.add(json)
    }
  }

  fun setSignalingEvents(roomSignalingEvents: RoomSignalingEvents) {
    this.signalingEvents = roomSignalingEvents
  }

  /**
   * joinCallId is read only by actionJoin.
   */
  fun setCallConnectionParameters(parameters: CallConnectionParameters, joinCallId: Int) {
    this.callConnectionParameters = parameters
    this.joinCallId = joinCallId
  }

  fun setLoginParameters(parameters: LoginParameters) {
    this.loginParameters = parameters
  }

  fun setReconnectParameters(parameters: ReconnectParameters) {
    this.reconnectParameters = parameters
  }

  fun setApiAuthRequestParameters(callId: Int) {
    authCallId = callId
  }
}
