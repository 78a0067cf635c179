/*
 * Stand-in for the chat server's mediator, which cannot be had here. It listens on 127.0.0.1 and
 * speaks the frame format of FrameFactory and FrameMapper: sent time, smoothed transit time, its own
 * sequence number, the last client sequence number it saw, command, then payload lines. It opens
 * with a new-connection frame, takes the first message as the login (an empty accountKey is
 * aborted), acks each later message that carries "__messageID" and echoes its path and value back
 * as a path update. Every frame it receives is printed on one line.
 *
 * Usage: MediatorStubServer PORT [KEEP_ALIVE_INTERVAL_MS]
 */
package mediator;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class MediatorStubServer {
	private static final Pattern SOCKET_PATH = Pattern.compile("/ws/[^/]+/c/\\d+");
	private static final String KEEP_ALIVE_PAYLOAD = "null";

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: MediatorStubServer PORT [KEEP_ALIVE_INTERVAL_MS]");
			System.exit(2);
		}
		final int port = Integer.parseInt(args[0]);
		final long keepAliveInterval = args.length > 1 ? Long.parseLong(args[1]) : 5000L;

		MockWebServer server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if (!SOCKET_PATH.matcher(request.getPath()).matches()) {
					System.out.println("refused upgrade on " + request.getPath());
					return new MockResponse().setResponseCode(404).setBody("No socket at " + request.getPath());
				}
				System.out.println("upgrade on " + request.getPath());
				return new MockResponse().withWebSocketUpgrade(new Session(keepAliveInterval));
			}
		});
		server.start(InetAddress.getByName("127.0.0.1"), port);
		// The server's threads keep the process running until it is stopped.
		System.out.println("Listening on ws://127.0.0.1:" + server.getPort());
	}

	/**
	 * One client connection.
	 */
	private static final class Session extends WebSocketListener {
		private final long keepAliveInterval;

		private long sequenceNumber = 0;
		private long lastClientSequenceNumber = 0;
		private double smoothTransitTime = 0;
		private Boolean loggedIn = null;

		Session(long keepAliveInterval) {
			this.keepAliveInterval = keepAliveInterval;
		}

		@Override
		public void onOpen(WebSocket webSocket, Response response) {
			send(webSocket, "n", String.valueOf(keepAliveInterval));
		}

		@Override
		public synchronized void onMessage(WebSocket webSocket, String text) {
			System.out.println("received: " + text.replace("\n", "|"));
			String[] lines = text.split("\n");
			if (lines.length < 6) {
				return;
			}
			try {
				long transitTime = System.currentTimeMillis() - Long.parseLong(lines[0]);
				smoothTransitTime = smoothTransitTime == 0 ? transitTime : (smoothTransitTime + transitTime) / 2;
				lastClientSequenceNumber = Long.parseLong(lines[2]);
			} catch (NumberFormatException e) {
				return;
			}
			if (!"d".equals(lines[4]) || KEEP_ALIVE_PAYLOAD.equals(lines[5])) {
				return;
			}
			JsonElement payload;
			try {
				payload = JsonParser.parseString(lines[5]);
			} catch (RuntimeException e) {
				return;
			}
			if (!payload.isJsonObject()) {
				return;
			}
			JsonObject message = payload.getAsJsonObject();
			if (loggedIn == null) {
				loggedIn = "register".equals(stringOf(message, "__type")) && !stringOf(message, "accountKey").isEmpty();
				if (!loggedIn) {
					send(webSocket, "a", "");
				}
			} else if (loggedIn && message.has("__messageID")) {
				answer(webSocket, message);
			}
		}

		@Override
		public void onClosing(WebSocket webSocket, int code, String reason) {
			System.out.println("closing: " + code);
			webSocket.close(code, null);
		}

		@Override
		public void onFailure(WebSocket webSocket, Throwable t, Response response) {
			System.out.println("failure: " + t);
		}

		private void answer(WebSocket webSocket, JsonObject message) {
			JsonObject ack = new JsonObject();
			ack.add("__messageID", message.get("__messageID"));
			String path = stringOf(message, "path");
			if (path.isEmpty()) {
				ack.addProperty("__status", "fail");
				ack.addProperty("error", "missing path");
				send(webSocket, "d", wrap("raw", ack).toString());
				return;
			}
			ack.addProperty("__status", "ok");
			JsonObject update = new JsonObject();
			update.addProperty("path", path);
			update.add("update", message.get("value"));
			send(webSocket, "d", wrap("raw", ack) + "\n" + update);
		}

		private synchronized void send(WebSocket webSocket, String command, String payload) {
			webSocket.send(System.currentTimeMillis() + "\n" + smoothTransitTime + "\n" + (++sequenceNumber)
					+ "\n" + lastClientSequenceNumber + "\n" + command + "\n" + payload);
		}

		private static JsonObject wrap(String key, JsonElement element) {
			JsonObject wrapper = new JsonObject();
			wrapper.add(key, element);
			return wrapper;
		}

		private static String stringOf(JsonObject object, String key) {
			JsonElement element = object.get(key);
			return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
		}
	}
}
