/*
 * Each test starts a MockWebServer on loopback, queues one response and opens a real
 * ChatSocketConnection against it. The peer side records the text frames it receives in received
 * and its socket in opened. The client listener puts states, update lists and errors into heard,
 * in arrival order. Tests script the peer by sending raw frames. Each frame has newline-separated
 * lines: sent time, smoothed transit time, sequence number, last sequence number seen, a command
 * letter, then payload lines. Assertions poll the queues with timeouts, so a missing event fails
 * the test rather than hanging it.
 */
package zendesk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendesk.service.ErrorResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Each test connects through ChatSocketClient to a WebSocket peer on 127.0.0.1 that the test
 * scripts.
 */
public class ChatSocketClientTest {
	private final MockWebServer server = new MockWebServer();
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
	/**
	 * Holds three kinds of object, so each test casts according to the event order it expects.
	 */
	private final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
	private ChatSocketConnection connection;

	private final WebSocketListener peer = new WebSocketListener() {
		@Override
		public void onOpen(WebSocket webSocket, Response response) {
			opened.add(webSocket);
		}

		@Override
		public void onMessage(WebSocket webSocket, String text) {
			received.add(text);
		}

		@Override
		public void onClosing(WebSocket webSocket, int code, String reason) {
			// Echoing the close code completes the close handshake, which lets disconnect end in
			// CLOSED.
			webSocket.close(code, null);
		}
	};

	private final ChatSocketListener listener = new ChatSocketListener() {
		@Override
		public void onPathUpdateReceived(List<PathUpdate> pathUpdates) {
			heard.add(pathUpdates);
		}

		@Override
		public void onStateUpdate(ChatSocketConnection.State state) {
			heard.add(state);
		}

		@Override
		public void onError(ErrorResponse errorResponse) {
			heard.add(errorResponse);
		}
	};

	@Before
	public void setUp() throws IOException {
		// Port 0 picks a free port, and newConnection reads it back through getPort.
		server.start(InetAddress.getByName("127.0.0.1"), 0);
	}

	@After
	public void tearDown() throws IOException {
		server.shutdown();
	}

	@Test
	public void connectsAndLogsInAnonymously() throws InterruptedException {
		WebSocket socket = connect();
		// The recorded upgrade request must carry this connection's socket id, followed by a
		// number of digits.
		assertTrue(server.takeRequest().getPath().matches("/ws/" + connection.getSocketId() + "/c/\\d+"));
		// The first frame the client sends is the login, a d frame whose payload is the register
		// JSON.
		JsonObject login = JsonParser.parseString(payloadOf(received.take())).getAsJsonObject();
		assertEquals("register", login.get("__type").getAsString());
		assertEquals("key", login.get("accountKey").getAsString());
		// mID is the id that newConnection passed to buildAnonymousLoginDetails.
		assertEquals("m1", login.get("mID").getAsString());
		assertEquals(ChatSocketConnection.State.CONNECTED, connection.getState());
	}

	@Test
	public void pathUpdatesOfOneFrameArriveTogether() throws InterruptedException {
		WebSocket socket = connect();
		// One d frame carries two update lines, the first with a dotted path and the second with
		// an array path. The test expects both in a single onPathUpdateReceived call.
		socket.send("1\n0\n1\n1\nd\n{\"path\":\"a.b\",\"update\":{\"x\":1}}\n{\"path\":[\"c\"],\"update\":{}}");
		@SuppressWarnings("unchecked")
		List<PathUpdate> pathUpdates = (List<PathUpdate>) heard.poll(5, TimeUnit.SECONDS);
		assertEquals(2, pathUpdates.size());
		assertEquals(Arrays.asList("a", "b"), pathUpdates.get(0).getPath());
		assertEquals(1, pathUpdates.get(0).getUpdate().get("x").getAsInt());
		assertEquals(Arrays.asList("c"), pathUpdates.get(1).getPath());
	}

	@Test
	public void inquiryIsAnsweredOnceAndNewConnectionStartsKeepAlive() throws InterruptedException {
		WebSocket socket = connect();
		// Discards the login frame so the next frame received is the reply to the inquiry.
		received.take();
		// The command e is INQUIRY, as FramesTest shows.
		socket.send("1\n0\n1\n1\ne");
		assertKeepAlive(received.poll(5, TimeUnit.SECONDS));
		// 300 ms of silence shows that the inquiry drew exactly one keep-alive and that nothing
		// else went out yet.
		assertNull(received.poll(300, TimeUnit.MILLISECONDS));

		// A new-connection frame carrying a 50 ms interval must make keep-alives repeat, so two
		// arrive in a row.
		socket.send("1\n0\n2\n1\nn\n50");
		assertKeepAlive(received.poll(5, TimeUnit.SECONDS));
		assertKeepAlive(received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void abortFromTheServerCloses() throws InterruptedException {
		WebSocket socket = connect();
		// The command a is ABORT, and the client should report CLOSED.
		socket.send("1\n0\n1\n1\na");
		assertEquals(ChatSocketConnection.State.CLOSED, heard.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void disconnectCloses() throws InterruptedException {
		connect();
		connection.disconnect();
		// This depends on the peer echoing the close in onClosing.
		assertEquals(ChatSocketConnection.State.CLOSED, heard.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void refusedHandshakeReportsItsHttpStatus() throws InterruptedException {
		// A 404 in place of the upgrade: the listener hears CONNECTING and then an error whose
		// status is the HTTP code.
		server.enqueue(new MockResponse().setResponseCode(404).setBody("no socket"));
		newConnection();
		assertEquals(ChatSocketConnection.State.CONNECTING, heard.poll(5, TimeUnit.SECONDS));
		assertEquals(404, ((ErrorResponse) heard.poll(5, TimeUnit.SECONDS)).getStatus());
	}

	private void newConnection() {
		ChatSocketClient client = new ChatSocketClient.Builder(new MediatorEndpoint(
				"ws://127.0.0.1:" + server.getPort(), Clock.SYSTEM_CLOCK)).build();
		// The arguments are, in order, accountKey, app_id, ua, source_ver, ref, url and title, as
		// LoginAndEndpointTest shows.
		LoginDetails loginDetails = new LoginDetailsFactory("key", "app", "agent", "1.0", null, "http://page", "Page")
				.buildAnonymousLoginDetails("m1");
		connection = client.newConnection(loginDetails, listener);
	}

	/**
	 * Opens a connection and waits until the listener has heard CONNECTING and CONNECTED.
	 */
	private WebSocket connect() throws InterruptedException {
		server.enqueue(new MockResponse().withWebSocketUpgrade(peer));
		newConnection();
		assertEquals(ChatSocketConnection.State.CONNECTING, heard.poll(5, TimeUnit.SECONDS));
		assertEquals(ChatSocketConnection.State.CONNECTED, heard.poll(5, TimeUnit.SECONDS));
		// poll returns null if onOpen has not run within 5 seconds.
		return opened.poll(5, TimeUnit.SECONDS);
	}

	private static String payloadOf(String frame) {
		String[] lines = frame.split("\n");
		assertEquals("d", lines[4]);
		return lines[5];
	}

	private static void assertKeepAlive(String frame) {
		// This checks for containment rather than equality, so the payload only has to include the
		// keep-alive text.
		assertTrue(payloadOf(frame).contains(Frames.KEEP_ALIVE_PAYLOAD));
	}
}
