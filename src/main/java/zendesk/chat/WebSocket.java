/*
 * Abstracts a text-frame WebSocket connection: callers connect, send and disconnect, and a
 * WebSocketListener receives state changes, incoming frames and errors.
 */
package zendesk.chat;

import com.zendesk.service.ErrorResponse;

interface WebSocket {

	int CLOSE_CODE_NORMAL = 1000;

	void connectTo(final String endPoint);

	void disconnect();

	void send(final String msg);

	interface WebSocketListener {

		enum WebSocketState {
			CONNECTING, CONNECTED, CLOSING, CLOSED
		}

		void stateUpdated(WebSocketState state);

		void frameReceived(String msg);

		void webSocketException(ErrorResponse errorResponse);
	}
}
