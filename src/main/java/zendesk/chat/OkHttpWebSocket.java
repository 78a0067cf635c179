/*
 * Adapts an OkHttp WebSocket to the WebSocket interface: connectTo opens one socket, send and
 * disconnect act on it, and OkHttp's callbacks reach the WebSocketListener as state changes, text
 * frames or errors. The socket field is assigned only in connectTo and is not reset in this class,
 * so later connectTo calls return early. Binary frames are not forwarded. WebSocketErrorResponse
 * wraps a failure's throwable and its optional HTTP response in the ErrorResponse shape.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.Header;
import com.zendesk.util.StringUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.ByteString;

final class OkHttpWebSocket implements WebSocket {

	private static final String LOG_TAG = "OkHttpWebSocket";

	// Controls whether we record websocket messages (outgoing and incoming) in local logs
	// Default is false.
	static boolean DEBUG = false;

	private okhttp3.WebSocket socket;
	private final OkHttpClient client;
	private final WebSocketListener listener;


	OkHttpWebSocket(@NonNull OkHttpClient client, @NonNull WebSocketListener listener) {
		this.client = client;
		this.listener = listener;
	}

	@Override
	public void connectTo(String endPoint) {
		// A second connect is refused here, and the state listener is not notified.
		if (socket != null) {
			Logger.w(LOG_TAG, "Already connected to socket.");
			return;
		}

		Logger.d(LOG_TAG, "Creating new socket.");

		final Request request = new Request.Builder()
				.url(endPoint)
				.build();

		// OkHttp connects asynchronously, so CONNECTING is reported now and CONNECTED is reported
		// later from onOpen.
		socket = client.newWebSocket(request, okHttpListener);

		listener.stateUpdated(WebSocketListener.WebSocketState.CONNECTING);
	}

	/**
	 * Close the socket with {@code NORMAL_CLOSURE}
	 */
	@Override
	public void disconnect() {
		if (socket != null) {
			Logger.d(LOG_TAG, "Disconnect");
			// Starts the close handshake; CLOSING and CLOSED reach the listener through
			// okHttpListener, not from here.
			socket.close(WebSocket.CLOSE_CODE_NORMAL, null);
		} else {
			Logger.w(LOG_TAG, "Socket not connected.");
		}
	}

	@Override
	public void send(@NonNull String msg) {
		if (socket != null) {
			if (DEBUG) {
				Logger.d(LOG_TAG, "Sending: '%s'", msg.replace(Frames.LINE_SEPARATOR, "|"));
			}
			socket.send(msg);
		} else {
			// A message sent before connectTo is dropped, and only a warning is logged.
			Logger.w(LOG_TAG, "Socket not connected.");
		}
	}

	private final okhttp3.WebSocketListener okHttpListener = new okhttp3.WebSocketListener() {

		@Override
		public void onOpen(okhttp3.WebSocket webSocket, Response response) {
			Logger.d(LOG_TAG, "WebSocket Opened");
			listener.stateUpdated(WebSocketListener.WebSocketState.CONNECTED);
		}

		@Override
		public void onMessage(okhttp3.WebSocket webSocket, String text) {
			if (DEBUG) {
				Logger.d(LOG_TAG, "Message received: '%s'", text.replace(Frames.LINE_SEPARATOR, "|"));
			}
			listener.frameReceived(text);
		}

		// Binary frames are only logged in debug mode, decoded as UTF-8, and never reach the
		// listener.
		@Override
		public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
			if (DEBUG) {
				Logger.w(LOG_TAG, "Binary message received: '%s'", bytes.string(Charset.forName("UTF-8")));
			}
		}

		@Override
		public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
			Logger.w(LOG_TAG, "WebSocket Closing. Reason: '%s'", reason);
			listener.stateUpdated(WebSocketListener.WebSocketState.CLOSING);
		}

		@Override
		public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
			Logger.w(LOG_TAG, "WebSocket Closing. Reason: '%s'", reason);
			listener.stateUpdated(WebSocketListener.WebSocketState.CLOSED);
		}

		@Override
		public void onFailure(okhttp3.WebSocket webSocket, Throwable t, @Nullable okhttp3.Response response) {
			Logger.e(LOG_TAG, "WebSocket Error.", t);
			// OkHttp calls onFailure instead of onClosed, so a failed connection reaches the
			// listener as an error, not as a CLOSED state.
			listener.webSocketException(new WebSocketErrorResponse(t, response));
		}
	};

	/**
	 * A network error means the throwable is an IOException. An HTTP error means a response exists
	 * and its code is outside 200 to 299.
	 */
	static class WebSocketErrorResponse implements ErrorResponse {

		@Override
		public boolean isNetworkError() {
			return throwable instanceof IOException;
		}

		@Override
		public boolean isConversionError() {
			return false;
		}

		@Override
		public boolean isHttpError() {
			return response != null && !response.isSuccessful();
		}

		@Override
		public String getReason() {
			final StringBuilder reason = new StringBuilder();
			// The throwable's message comes first and may be the text "null". With a response, a
			// line separator follows, then the status message, or the numeric code when the
			// message is empty. For example, a 403 with an empty message gives the throwable's
			// message, a newline and "403".
			reason.append(throwable.getMessage());
			// append more data if possible
			if (response != null) {
				reason.append(StringUtils.LINE_SEPARATOR);
				if (StringUtils.hasLength(response.message())) {
					reason.append(response.message());
				} else {
					reason.append(response.code());
				}
			}
			return reason.toString();
		}

		@Override
		public int getStatus() {
			if (response != null) {
				return response.code();
			}
			// -1 means the failure came without any HTTP response.
			return -1;
		}

		@Override
		public String getUrl() {
			final boolean hasUrl = response != null && response.request() != null && response.request().url() != null;
			return hasUrl ? response.request().url().toString() : "";
		}

		@Override
		public String getResponseBody() {
			String responseBody = "";
			if (response != null && response.body() != null) {
				try {
					// Reading consumes the body stream, and a read error yields an empty string.
					responseBody = response.body().string();
				} catch (IOException ignore) {
					return "";
				}
			}
			return responseBody;
		}

		@Override
		public String getResponseBodyType() {
			if (response != null && response.body() != null && response.body().contentType() != null) {
				return response.body().contentType().toString();
			}
			return "";
		}

		@Override
		public List<Header> getResponseHeaders() {
			final List<Header> headers = new ArrayList<>();
			if(response != null && response.headers() != null && response.headers().size() > 0) {
				final Headers responseHeaders = response.headers();
				// Headers.get returns the last value for a name, so a repeated header becomes a
				// single entry.
				for(String headerName: responseHeaders.names()) {
					headers.add(new Header(headerName, responseHeaders.get(headerName)));
				}
			}
			return headers;
		}

		@NonNull
		private final Throwable throwable;
		@Nullable
		private final okhttp3.Response response;

		WebSocketErrorResponse(@NonNull Throwable throwable, @Nullable okhttp3.Response response) {
			this.throwable = throwable;
			this.response = response;
		}
	}
}
