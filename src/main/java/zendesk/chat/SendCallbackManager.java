/*
 * Matches outgoing PathValue messages with the server's acks by message id. onMessageSent
 * schedules a timeout on the executor and stores it with the callback in indexedTransactions.
 * onMessageAckReceived removes the entry, cancels its timeout, and calls onSuccess or onError
 * depending on the ack's status. If no ack arrives within the timeout, the scheduled task removes
 * the entry and reports an ack-timeout error. Acks whose id is not in the map, such as ones
 * arriving after the timeout, are logged and ignored.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.zendesk.logger.Logger;
import com.zendesk.service.ErrorResponseAdapter;
import com.zendesk.service.ZendeskCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class manages methods until the server acknowledges with a message_ack object. Normally this
 * object contains information about statuses, possible disconnection due to version updates etc.
 * If the ack is not received within a specific timeout time, the original sending action is
 * considered failed.
 */
class SendCallbackManager {

	private static final String LOG_TAG = "SendCallbackManager";

	private final ScheduledExecutorService scheduledExecutorService;
	private final long ackReceiveTimeout;

	private final Map<String, Transmission> indexedTransactions;

	/**
	 * Uses the fixed 15-second ack timeout; the other constructor lets tests pass a different
	 * value.
	 */
	static SendCallbackManager create(ScheduledExecutorService scheduledExecutorService) {
		return new SendCallbackManager(scheduledExecutorService, ACK_RECEIVE_TIMEOUT);
	}

	@VisibleForTesting
	SendCallbackManager(ScheduledExecutorService scheduledExecutorService, long ackReceiveTimeout) {
		this.scheduledExecutorService = scheduledExecutorService;
		this.ackReceiveTimeout = ackReceiveTimeout;
		this.indexedTransactions = new HashMap<>();
	}

	void onMessageSent(@NonNull final PathValue pathValue, @NonNull final ZendeskCallback<PathValue> callback) {
		//Wait until either the future is cancelled, or a time out occurs.
		ScheduledFuture scheduledTimeout = scheduledExecutorService.schedule(new Runnable() {
			@Override
			public void run() {
				// Removing the entry first means a late ack for this id is treated as untracked
				// and does not complete the callback a second time.
				indexedTransactions.remove(pathValue.getId());

				Logger.d(LOG_TAG, "ACK timeout reached, id=" + pathValue.getId());
				callback.onError(new ErrorResponseAdapter(ERROR_ACK_TIMEOUT));
			}
		}, ackReceiveTimeout, TimeUnit.MILLISECONDS);

		indexedTransactions.put(pathValue.getId(), new Transmission(pathValue, scheduledTimeout, callback));
	}

	void onMessageAcksReceived(@NonNull List<MessageAck> messageAck) {
		for (MessageAck m : messageAck) {
			Logger.d(LOG_TAG, "Message received: id = %s, status = %s", m.getId(), m.getStatus());
			onMessageAckReceived(m);
		}
	}

	void onMessageAckReceived(MessageAck messageAck) {
		if (!indexedTransactions.containsKey(messageAck.getId())) {
			Logger.d(LOG_TAG, "ACK for untracked request received, id=" + messageAck.getId());
			return;
		}

		// Cancel timeout
		final Transmission removedTransmission = indexedTransactions.remove(messageAck.getId());
		// Cancelling keeps the timeout task from reporting an error after this ack has completed
		// the callback.
		removedTransmission.scheduledTimeout.cancel(true);

		if (messageAck.getStatus() == MessageAck.Status.OK) {
			removedTransmission.callback.onSuccess(removedTransmission.pathValue);
		} else {
			Logger.e(LOG_TAG, "ACK-FAILURE received, id=%s, status code=%d, error=%s",
					messageAck.getId(), messageAck.getStatusCode(), messageAck.getError());

			// Only the ack's error text reaches the callback; the status code is logged but not
			// passed on.
			removedTransmission.callback.onError(new ErrorResponseAdapter(messageAck.getError()));
		}
	}

	/**
	 * Bundles what an ack needs to finish a send: the value handed to onSuccess, the timeout to
	 * cancel and the callback.
	 */
	private static class Transmission {
		private final PathValue pathValue;
		private final ScheduledFuture scheduledTimeout;
		private final ZendeskCallback<PathValue> callback;

		private Transmission(@NonNull PathValue pathValue, @NonNull ScheduledFuture scheduledTimeout, @NonNull ZendeskCallback<PathValue> callback) {
			this.pathValue = pathValue;
			this.scheduledTimeout = scheduledTimeout;
			this.callback = callback;
		}
	}

	private static final String ERROR_ACK_TIMEOUT = "error_ack_timeout";

	/**
	 * 15 seconds is 15000 ms, matching the milliseconds unit used when the timeout is scheduled.
	 */
	private static final long ACK_RECEIVE_TIMEOUT = TimeUnit.SECONDS.toMillis(15L);
}
