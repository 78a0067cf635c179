/*
 * Covers the message path between a send and its ack. It checks how PathUpdate reads path and
 * update through the client's Gson, how SendCallbackManager matches acks to callbacks by message
 * id and times them out, and how DefaultChatSocketConnection frames a sent PathValue and routes
 * the ack of an incoming frame to its callback. A single-thread scheduler drives the timers and is
 * shut down after each test. RecordingCallback queues every result so tests can wait for it.
 */
package zendesk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessagingTest {
	private final Gson gson = new ChatSocketClient.Builder(null).build().getGson();
	/**
	 * Runs the ack timeouts and keep-alive timers. shutdownNow in tearDown cancels any timer still
	 * pending.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private final RecordingCallback callback = new RecordingCallback();

	@After
	public void tearDown() {
		scheduler.shutdownNow();
	}

	@Test
	public void pathIsReadFromArrayOrDottedStringAndMayBeMissing() {
		assertEquals(Arrays.asList("a", "b"), gson.fromJson("{\"path\":[\"a\",\"b\"]}", PathUpdate.class).getPath());
		// A dotted string is split on dots, and a trailing dot adds no empty element. An empty
		// string or a missing path gives an empty list.
		assertEquals(Arrays.asList("a", "b"), gson.fromJson("{\"path\":\"a.b.\"}", PathUpdate.class).getPath());
		assertEquals(Collections.emptyList(), gson.fromJson("{\"path\":\"\"}", PathUpdate.class).getPath());
		assertEquals(Collections.emptyList(), gson.fromJson("{\"update\":{}}", PathUpdate.class).getPath());
	}

	@Test
	public void missingOrNonObjectUpdateBecomesEmptyObject() {
		assertEquals(new JsonObject(), gson.fromJson("{\"path\":\"a\"}", PathUpdate.class).getUpdate());
		// A non-object update, such as 5, is replaced by an empty object.
		assertEquals(new JsonObject(), gson.fromJson("{\"path\":\"a\",\"update\":5}", PathUpdate.class).getUpdate());
		PathUpdate pathUpdate = gson.fromJson("{\"path\":\"a\",\"update\":{\"x\":1}}", PathUpdate.class);
		// getUpdate does not hand out the stored object, so a caller's change does not stick.
		pathUpdate.getUpdate().addProperty("y", 2);
		assertNull(pathUpdate.getUpdate().get("y"));
	}

	@Test
	public void failedAckReportsItsErrorText() throws InterruptedException {
		// create uses the manager's default timeout, and this test does not depend on its length.
		SendCallbackManager manager = SendCallbackManager.create(scheduler);
		PathValue pathValue = new PathValue("a", null);
		manager.onMessageSent(pathValue, callback);
		// A FAILURE ack with the PathValue's id reaches onError, with the ack's error text as the
		// reason.
		manager.onMessageAckReceived(new MessageAck(pathValue.getId(), MessageAck.Status.FAILURE, 400, "bad path"));
		assertEquals("bad path", ((ErrorResponse) callback.results.poll(1, TimeUnit.SECONDS)).getReason());
	}

	@Test
	public void missingAckTimesOutAndALateAckIsIgnored() throws InterruptedException {
		// The second argument sets a 50 ms ack timeout.
		SendCallbackManager manager = new SendCallbackManager(scheduler, 50);
		PathValue pathValue = new PathValue("a", null);
		manager.onMessageSent(pathValue, callback);
		assertEquals("error_ack_timeout", ((ErrorResponse) callback.results.poll(1, TimeUnit.SECONDS)).getReason());
		// Once the timeout has fired, an OK ack with the same id produces no second result.
		manager.onMessageAckReceived(new MessageAck(pathValue.getId(), MessageAck.Status.OK, null, null));
		assertNull(callback.results.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void sentValueIsFramedAndItsAckReachesTheCallback() throws InterruptedException {
		final List<String> sent = new ArrayList<>();
		DefaultChatSocketConnection connection = new DefaultChatSocketConnection(new ChatSocketListener() {
			@Override
			public void onPathUpdateReceived(List<PathUpdate> pathUpdates) {
			}

			@Override
			public void onStateUpdate(ChatSocketConnection.State state) {
			}

			@Override
			public void onError(ErrorResponse errorResponse) {
			}
		}, new LoginDetails() {
		}, new KeepAliveSignal(scheduler), new FrameFactory(gson), new FrameMapper(gson), SendCallbackManager.create(scheduler));
		// This is the package's own WebSocket interface, not OkHttp's. connectTo and disconnect do
		// nothing, and send records each frame.
		connection.setWebSocket(new WebSocket() {
			@Override
			public void connectTo(String endPoint) {
			}

			@Override
			public void disconnect() {
			}

			@Override
			public void send(String msg) {
				sent.add(msg);
			}
		});

		PathValue pathValue = new PathValue("visitor.name", JsonParser.parseString("{\"first\":\"Ann\"}"));
		// The first recorded frame is this value, written before send returns. No login frame
		// precedes it.
		connection.send(pathValue, callback);

		String[] frame = sent.get(0).split("\n");
		assertEquals("d", frame[4]);
		JsonObject payload = JsonParser.parseString(frame[5]).getAsJsonObject();
		assertEquals(pathValue.getId(), payload.get("__messageID").getAsString());
		assertEquals("visitor.name", payload.get("path").getAsString());
		assertEquals("Ann", payload.getAsJsonObject("value").get("first").getAsString());

		// An ack is fed in directly as if the socket had received it. The callback must get back
		// the very PathValue that was sent.
		connection.frameReceived("1\n0\n1\n1\nd\n{\"raw\":{\"__messageID\":\"" + pathValue.getId() + "\",\"__status\":\"ok\"}}");
		assertSame(pathValue, callback.results.poll(1, TimeUnit.SECONDS));
		// Only one result has been recorded.
		assertTrue(callback.results.isEmpty());
	}

	/**
	 * Queues each result: the PathValue on success, the ErrorResponse on error.
	 */
	static class RecordingCallback implements ZendeskCallback<PathValue> {
		/**
		 * Filled from whichever thread runs the callback, and read by the test thread through
		 * poll.
		 */
		final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

		@Override
		public void onSuccess(PathValue result) {
			results.add(result);
		}

		@Override
		public void onError(ErrorResponse error) {
			results.add(error);
		}
	}
}
