/*
 * Builds chat socket connections that share one OkHttp client, one Gson instance and two
 * executors. The Builder fills in defaults, which the with methods may replace before build copies
 * them into the client. newConnection creates the connection object and returns it at once, then
 * opens the socket on the executor. Callers can therefore hold a connection whose socket does not
 * exist yet.
 */
package zendesk.chat;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.OkHttpClient;

final class ChatSocketClient {
	private final MediatorEndpoint mediatorEndpoint;
	private final OkHttpClient client;
	private final Executor executor;
	private final ScheduledExecutorService scheduledExecutorService;
	private final Gson gson;

	private ChatSocketClient(Builder builder) {
		mediatorEndpoint = builder.mediatorEndpoint;
		client = builder.client;
		executor = builder.executor;
		scheduledExecutorService = builder.scheduledExecutorService;
		gson = builder.gson;
	}

	@NonNull
	ChatSocketConnection newConnection(@NonNull final LoginDetails loginDetails, @NonNull final ChatSocketListener listener) {
		// Each connection gets the shared scheduled executor, so the timers of every connection
		// built by this client run on that one scheduler.
		final DefaultChatSocketConnection connection = new DefaultChatSocketConnection(gson, listener, loginDetails, scheduledExecutorService);

		executor.execute(new Runnable() {
			@Override
			public void run() {
				// CONNECTING is reported here, before the socket exists. The connection already
				// starts in CONNECTING, so a later CONNECTING report from the socket is not passed
				// on a second time.
				listener.onStateUpdate(ChatSocketConnection.State.CONNECTING);
				connection.openConnection(client, mediatorEndpoint);
			}
		});

		return connection;
	}

	OkHttpClient getOkHttpClient() {
		return client;
	}

	Executor getExecutor() {
		return executor;
	}

	ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	Gson getGson() {
		return gson;
	}

	static class Builder {
		private final MediatorEndpoint mediatorEndpoint;
		private final Gson gson;

		private OkHttpClient client;
		private Executor executor;
		private ScheduledExecutorService scheduledExecutorService;

		Builder(MediatorEndpoint mediatorEndpoint) {
			this.mediatorEndpoint = mediatorEndpoint;
			// PathUpdate gets its own deserializer, and serializeNulls keeps fields whose value is
			// null in outgoing payloads.
			this.gson = new GsonBuilder()
					.registerTypeAdapter(PathUpdate.class, PathUpdate.GSON_DESERIALIZER)
					.serializeNulls()
					.create();
			// Defaults are a fresh OkHttp client, a cached thread pool for opening sockets and a
			// single-thread scheduler for timers.
			this.client = new OkHttpClient();
			this.executor = Executors.newCachedThreadPool();
			this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		}

		@NonNull
		Builder withOkHttpClient(@NonNull OkHttpClient client) {
			this.client = client;
			return this;
		}

		@NonNull
		Builder withExecutor(@NonNull Executor executor) {
			this.executor = executor;
			return this;
		}

		@NonNull
		Builder withScheduledExecutorService(@NonNull ScheduledExecutorService executorService) {
			this.scheduledExecutorService = executorService;
			return this;
		}

		@NonNull
		ChatSocketClient build() {
			return new ChatSocketClient(this);
		}
	}
}
