/*
 * Runs a command-line chat client: it builds anonymous or token login details, opens a socket
 * connection, waits for CONNECTED, then sends each PATH JSON_VALUE pair as a PathValue and prints
 * every path update, state change and ack. Three latches steer the main thread. connected is
 * released on CONNECTED, finished when the last ack arrives, and closed on CLOSED. The shared
 * ended action releases all three once the connection ends, so no wait hangs. failed collects
 * server closes, socket errors and failed acks, and it alone decides the exit code.
 */
package zendesk.chat;

import com.google.gson.JsonParser;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connects to a chat server, logs in, sends path values and prints what comes back.
 * <p>
 * Usage: ChatExample BASE_URL ACCOUNT_KEY [--token TOKEN] [PATH JSON_VALUE]...
 */
public final class ChatExample {
	public static void main(String[] args) throws InterruptedException {
		// next is the index of the first PATH argument. It is 2 without a token and 4 with one.
		// For example, "url key --token t a.b 1" has length 6, so next is 4 and there is one pair.
		int next = 2;
		String token = null;
		// --token is recognised only at index 2, and only when a value follows it at index 3.
		if (args.length > 3 && args[2].equals("--token")) {
			token = args[3];
			next = 4;
		}
		// Rejects fewer than two arguments, or a PATH left without its value. For example, "url
		// key a.b" gives (3 - 2) % 2 = 1, so the usage line prints and the exit code is 2.
		if (args.length < 2 || (args.length - next) % 2 != 0) {
			System.err.println("Usage: ChatExample BASE_URL ACCOUNT_KEY [--token TOKEN] [PATH JSON_VALUE]...");
			System.exit(2);
		}

		final LoginDetailsFactory loginDetailsFactory = new LoginDetailsFactory(args[1], "chat-example",
				"ChatExample/1.0", "1.0", null, "app://chat-example", "Chat example");
		final LoginDetails loginDetails = token != null
				? loginDetailsFactory.buildAuthenticatedLoginDetails(token)
				: loginDetailsFactory.buildAnonymousLoginDetails(Utils.randomId());

		final AtomicBoolean failed = new AtomicBoolean(false);
		// Tells a CLOSED that this program asked for apart from one the server caused.
		final AtomicBoolean disconnecting = new AtomicBoolean(false);
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch closed = new CountDownLatch(1);
		final CountDownLatch finished = new CountDownLatch(1);
		// One ack is expected for each PATH JSON_VALUE pair.
		final AtomicInteger pendingAcks = new AtomicInteger((args.length - next) / 2);
		// After CLOSED or an error nothing more will come: stop every wait.
		final Runnable ended = () -> {
			closed.countDown();
			finished.countDown();
			// Releasing connected as well lets a failed connect end the 10-second wait at once
			// instead of timing out.
			connected.countDown();
		};

		ChatSocketClient client = new ChatSocketClient.Builder(new MediatorEndpoint(args[0], Clock.SYSTEM_CLOCK)).build();
		final ChatSocketConnection connection = client.newConnection(loginDetails, new ChatSocketListener() {
			@Override
			public void onPathUpdateReceived(List<PathUpdate> pathUpdates) {
				for (PathUpdate pathUpdate : pathUpdates) {
					System.out.println("update " + String.join(".", pathUpdate.getPath()) + " = " + pathUpdate.getUpdate());
				}
			}

			@Override
			public void onStateUpdate(ChatSocketConnection.State state) {
				System.out.println("state " + state);
				if (state == ChatSocketConnection.State.CONNECTED) {
					connected.countDown();
				} else if (state == ChatSocketConnection.State.CLOSED) {
					// A CLOSED while disconnecting is still false means the server ended the
					// session early, so it counts as a failure.
					if (!disconnecting.get()) {
						System.out.println("closed by the server");
						failed.set(true);
					}
					ended.run();
				}
			}

			@Override
			public void onError(ErrorResponse errorResponse) {
				System.out.println("error " + errorResponse.getStatus() + ": " + errorResponse.getReason());
				failed.set(true);
				ended.run();
			}
		});

		// On a timeout, or on a failure before connecting, the program exits with 1 and sends
		// nothing.
		if (!connected.await(10, TimeUnit.SECONDS) || failed.get()) {
			System.exit(1);
		}

		// With no pairs, no ack will ever release finished, so it is released here.
		if (pendingAcks.get() == 0) {
			finished.countDown();
		}
		for (int i = next; i < args.length; i += 2) {
			// Copied into a final local so the callback can name the path in its output.
			final String path = args[i];
			connection.send(new PathValue(path, JsonParser.parseString(args[i + 1])), new ZendeskCallback<PathValue>() {
				@Override
				public void onSuccess(PathValue result) {
					acked("ok");
				}

				@Override
				public void onError(ErrorResponse error) {
					failed.set(true);
					acked(error.getReason());
				}

				private void acked(String result) {
					System.out.println("ack " + path + ": " + result);
					// Whichever callback brings the count to zero releases finished. A failed ack
					// has already set failed, so the exit code becomes 1.
					if (pendingAcks.decrementAndGet() == 0) {
						finished.countDown();
					}
				}
			});
		}

		// This wait has no timeout. It ends only when every send callback has answered, or when
		// ended runs.
		finished.await();
		// Must be set before disconnect, or the CLOSED that follows would be reported as a close
		// by the server.
		disconnecting.set(true);
		connection.disconnect();
		// The program exits whether or not CLOSED arrives within 10 seconds.
		closed.await(10, TimeUnit.SECONDS);
		System.exit(failed.get() ? 1 : 0);
	}
}
