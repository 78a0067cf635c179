/*
 * Runs one chat socket session. It opens an OkHttp-backed WebSocket, turns outgoing values into
 * frames through FrameFactory, and turns incoming text into typed frames through FrameMapper,
 * dispatching each by command. Socket state changes are mapped to the three connection states and
 * passed to the listener only when the state actually changes, and the change into CONNECTED also
 * sends the login details. A NEW_CONNECTION frame starts the keep-alive timer, while disconnect,
 * an ABORT frame or a socket error stops the socket and the timer. FrameFactory keeps the sequence
 * numbers and clock estimate that every outgoing header carries.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.concurrent.ScheduledExecutorService;

import okhttp3.OkHttpClient;

/**
 * A connection to the real-time chat server
 */
final class DefaultChatSocketConnection implements ChatSocketConnection, WebSocket.WebSocketListener {
	private static final String LOG_TAG = "Connection";

	private final ChatSocketListener listener;
	private final KeepAliveSignal keepAlive;
	private final FrameFactory frameFactory;
	private final FrameMapper frameMapper;
	private final SendCallbackManager sendCallbackManager;
	private final LoginDetails loginDetails;
	/**
	 * Random for each connection object, and passed into the endpoint URL when the socket opens.
	 */
	private final String socketId;

	private WebSocket webSocket = null;
	/**
	 * Starts as CONNECTING, so the CONNECTING report made by ChatSocketClient is not repeated when
	 * the socket reports the same state.
	 */
	private ChatSocketConnection.State state = ChatSocketConnection.State.CONNECTING;

	DefaultChatSocketConnection(@NonNull Gson gson, @NonNull ChatSocketListener listener, @NonNull LoginDetails loginDetails, @NonNull ScheduledExecutorService scheduledExecutorService) {
		this.listener = listener;
		this.loginDetails = loginDetails;
		this.keepAlive = new KeepAliveSignal(scheduledExecutorService);
		this.frameFactory = new FrameFactory(gson);
		this.frameMapper = new FrameMapper(gson);
		this.sendCallbackManager = SendCallbackManager.create(scheduledExecutorService);
		this.socketId = Utils.randomId();
	}


	@VisibleForTesting
	DefaultChatSocketConnection(@NonNull ChatSocketListener listener, @NonNull LoginDetails loginDetails, @NonNull KeepAliveSignal keepAlive, @NonNull FrameFactory frameFactory, @NonNull FrameMapper frameMapper, @NonNull SendCallbackManager sendCallbackManager) {
		this.listener = listener;
		this.loginDetails = loginDetails;
		this.keepAlive = keepAlive;
		this.frameFactory = frameFactory;
		this.frameMapper = frameMapper;
		this.sendCallbackManager = sendCallbackManager;
		this.socketId = Utils.randomId();
	}

	void openConnection(@NonNull OkHttpClient client, @NonNull MediatorEndpoint mediatorEndpoint) {
		// The socket is opened once; further calls keep the existing socket.
		if (this.webSocket == null) {
			this.webSocket = new OkHttpWebSocket(client, this);
			webSocket.connectTo(mediatorEndpoint.generateUrl(socketId));
		}
	}

	@Override
	public void send(@NonNull PathValue pathValue, @Nullable ZendeskCallback<PathValue> callback) {
		// Until openConnection has created the socket, the value is not sent and the callback is
		// not registered.
		if (webSocket != null) {
			Logger.d(LOG_TAG, "Send message: %s %s", pathValue.getId(), pathValue.getPath());
			String rawFrame = frameFactory.generateRawMessage(Frames.Command.MESSAGE, pathValue);
			webSocket.send(rawFrame);
			if (callback != null) {
				// The callback is registered after the frame is written; acks for it arrive later
				// inside MESSAGE frames.
				sendCallbackManager.onMessageSent(pathValue, callback);
			}
		}
	}

	void sendObject(@NonNull Object object) {
		if (webSocket != null) {
			Logger.d(LOG_TAG, "Send message: %s", object);
			String rawFrame = frameFactory.generateRawMessage(Frames.Command.MESSAGE, object);
			webSocket.send(rawFrame);
		}
	}

	@NonNull
	@Override
	public ChatSocketConnection.State getState() {
		return state;
	}

	@NonNull
	@Override
	public String getSocketId() {
		return socketId;
	}

	@Override
	public void disconnect() {
		if (webSocket != null) {
			Logger.d(LOG_TAG, "Disconnect");
			webSocket.disconnect();
			keepAlive.stopKeepAlive();
		}
	}

	@Override
	public void stateUpdated(WebSocket.WebSocketListener.WebSocketState state) {
		ChatSocketConnection.State newState = mapState(state);

		if (newState == null) {
			Logger.w(LOG_TAG, "Unknown state update received. '%s'", state);
			return;
		}

		// For example, CLOSING followed by CLOSED both map to CLOSED, so the listener hears CLOSED
		// once.
		boolean hasStateChanged = newState != this.state;

		// Login details are sent before listeners hear CONNECTED, and only on the change into
		// CONNECTED, not on repeated CONNECTED reports.
		if (hasStateChanged && state == WebSocket.WebSocketListener.WebSocketState.CONNECTED) {
			Logger.d(LOG_TAG, "Submitting LoginDetails");
			sendObject(loginDetails);
		}


		if (hasStateChanged) {
			this.state = newState;
			listener.onStateUpdate(newState);
		}
	}

	@Override
	public void frameReceived(String frame) {
		// The mapper returns null for empty, short, non-numeric and unknown-command frames.
		Frames.Base frameObject = frameMapper.transform(frame);

		if (frameObject == null || frameObject.getCommand() == null) {
			Logger.w(LOG_TAG, "Invalid frame received: '%s'", frame);
			return;
		}

		Logger.d(LOG_TAG, "Frame of type %s received", frameObject.getCommand());

		// Every valid frame feeds the clock estimate before dispatch, whatever its command, ABORT
		// included.
		frameFactory.updateClocks(frameObject.getRemoteSentTime());

		switch (frameObject.getCommand()) {
			case MESSAGE:
				messageFrameReceived(frameObject);
				break;
			case NEW_CONNECTION:
				newConnectFrameReceived(frameObject);
				break;
			case PING:
				pingReceived(frameObject);
				break;
			case ABORT:
				abortReceived();
				break;
			case INQUIRY:
				inquiryReceived(frameObject);
				break;
			case UNKNOWN:
				Logger.w(LOG_TAG, "Unknown frame command. '%s'", frame);
				break;
			default:
		}
	}

	@Override
	public void webSocketException(ErrorResponse errorResponse) {
		// The socket is closed and the timer stopped before the listener learns of the error.
		disconnect();
		listener.onError(errorResponse);
	}

	@NonNull
	ChatSocketListener getListener() {
		return listener;
	}

	@NonNull KeepAliveSignal getKeepAlive() {
		return keepAlive;
	}

	@NonNull
	FrameFactory getFrameFactory() {
		return frameFactory;
	}

	@NonNull
	FrameMapper getFrameMapper() {
		return frameMapper;
	}

	@NonNull
	LoginDetails getLoginDetails() {
		return loginDetails;
	}

	@Nullable WebSocket getWebSocket() {
		return webSocket;
	}

	@VisibleForTesting
	void setWebSocket(WebSocket webSocket) {
		this.webSocket = webSocket;
	}

	private void messageFrameReceived(Frames.Base frame) {
		// Message, ping and inquiry frames check for gaps. If the last remote number was 7 and
		// this frame carries 10, two lost frames are logged, then 10 becomes the last number.
		frameFactory.checkAndUpdateRemoteSequenceNumber(frame.getSequenceNumber());
		if (frame instanceof Frames.Message) {
			Frames.Message messageFrame = (Frames.Message) frame;

			listener.onPathUpdateReceived(messageFrame.getPathUpdates());
			sendCallbackManager.onMessageAcksReceived(messageFrame.getMessageAck());
		}
	}

	private void newConnectFrameReceived(Frames.Base frame) {
		// A new connection sets the remote sequence number directly, without a gap check, so this
		// frame becomes the base for later checks.
		frameFactory.setRemoteSequenceNumber(frame.getSequenceNumber());

		if (frame instanceof Frames.NewConnection) {
			Frames.NewConnection newConnectionFrame = (Frames.NewConnection) frame;
			// Only the first NEW_CONNECTION starts the timer; KeepAliveSignal ignores later starts
			// while a timer is scheduled.
			keepAlive.startKeepAliveTimer(this, newConnectionFrame.getKeepAliveInterval());

			Logger.d(LOG_TAG, "New connection frame received, start sending keep alive every %sms", newConnectionFrame.getKeepAliveInterval());
		} else {
			// Reached when the interval could not be parsed, so this frame starts no keep-alive
			// timer.
			Logger.w(LOG_TAG, "Unknown new connection frame");
		}
	}

	private void pingReceived(Frames.Base frame) {
		frameFactory.checkAndUpdateRemoteSequenceNumber(frame.getSequenceNumber());
	}

	private void abortReceived() {
		// An abort does not update the remote sequence number.
		disconnect();
	}

	private void inquiryReceived(Frames.Base frame) {
		frameFactory.checkAndUpdateRemoteSequenceNumber(frame.getSequenceNumber());
		// The inquiry is answered at once with the same payload the keep-alive timer sends.
		sendObject(Frames.KEEP_ALIVE_PAYLOAD);
	}

	private ChatSocketConnection.State mapState(WebSocket.WebSocketListener.WebSocketState state) {
		switch (state) {
			case CONNECTING:
				return ChatSocketConnection.State.CONNECTING;
			case CONNECTED:
				return ChatSocketConnection.State.CONNECTED;
			case CLOSING:
			case CLOSED:
				return ChatSocketConnection.State.CLOSED;
		}
		// Reached only for a state this switch does not list; stateUpdated logs it and ignores it.
		return null;
	}
}
