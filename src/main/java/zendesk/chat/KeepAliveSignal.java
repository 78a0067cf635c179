/*
 * Sends periodic keep-alive payloads through a connection on a shared scheduler, from a
 * NEW_CONNECTION frame until the connection stops it.
 */
package zendesk.chat;

import androidx.annotation.NonNull;

import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class KeepAliveSignal {
	private final ScheduledExecutorService scheduledExecutorService;

	private ScheduledFuture scheduledFuture;


	KeepAliveSignal(@NonNull ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}

	void startKeepAliveTimer(@NonNull DefaultChatSocketConnection connection, long keepAliveIntervalInMs) {
		if (scheduledFuture == null) {
			// The first ping fires one full interval after starting, then once every interval; a
			// start while a future exists is ignored.
			scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new PingRunnable(connection), keepAliveIntervalInMs, keepAliveIntervalInMs, TimeUnit.MILLISECONDS);
		}
	}

	void stopKeepAlive() {
		if (scheduledFuture != null) {
			// Passing true interrupts a ping that is running at that moment.
			scheduledFuture.cancel(true);
		}
	}

	/**
	 * Although it is a TimerTask, it is only scheduled here as a Runnable on the executor.
	 */
	static class PingRunnable extends TimerTask {
		private final DefaultChatSocketConnection connection;

		PingRunnable(@NonNull DefaultChatSocketConnection connection) {
			this.connection = connection;
		}

		@Override
		public void run() {
			connection.sendObject(Frames.KEEP_ALIVE_PAYLOAD);
		}
	}
}
