package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.zendesk.logger.Logger;

/**
 * Factory class responsible for generating raw frames and updating the required internal
 * clock state.
 */
final class FrameFactory {
	private static final String LOG_TAG = "FrameFactory";

	private final Gson gson;
	private final Clock clock;

	/**
	 * Smoothed value of local time minus remote sent time, in milliseconds; 0 means no sample yet.
	 */
	private double smoothSkewedTransitTimeIn = 0;
	private long lastFrameTime = Clock.SYSTEM_CLOCK.nowMillis();

	private long remoteSequenceNumber = 0;
	private long localSequenceNumber = 0;

	FrameFactory(@NonNull Gson gson) {
		this(gson, Clock.SYSTEM_CLOCK);
	}

	@VisibleForTesting
	FrameFactory(@NonNull Gson gson, @NonNull Clock clock) {
		this.gson = gson;
		this.clock = clock;
	}

	/**
	 * Creates a new raw frame in the following format
	 * <p>
	 * number\n
	 * number\n
	 * sequenceNumber\n
	 * remoteSequenceNumber\n
	 * command\n
	 * payload
	 *
	 * @param command The {@link Frames.Command}
	 * @param payload The payload to transfer, which will be serialized into a JSON string
	 * @return A string representation of a frame
	 */
	String generateRawMessage(@NonNull Frames.Command command, @NonNull Object payload) {
		return generateRawMessage(command, gson.toJson(payload));
	}

	/**
	 * Creates a new raw frame in the following format
	 * <p>
	 * number\n
	 * number\n
	 * sequenceNumber\n
	 * remoteSequenceNumber\n
	 * command\n
	 * payload
	 *
	 * @param command     The {@link Frames.Command}
	 * @param jsonPayload The payload to transfer, MUST be formatted as a JSON String
	 * @return A string representation of a frame
	 */
	String generateRawMessage(@NonNull Frames.Command command, @NonNull String jsonPayload) {
		// Each call uses up a local sequence number, so build only frames that will be sent.
		StringBuilder builder = getHeaderRawMessage();
		builder.append(command.getRawCommand()).append(Frames.LINE_SEPARATOR);
		builder.append(jsonPayload);

		return builder.toString();
	}

	/**
	 * Logs lost frames if the sequence number of a received frame is not the expected one and stores it as the
	 * latest remote sequence number.
	 *
	 * @param sequenceNumber The sequence number of the received frame
	 */
	void checkAndUpdateRemoteSequenceNumber(long sequenceNumber) {
		// Example: stored 5 and received 8 logs 2 lost. A lower number logs a negative count and
		// still replaces the stored value.
		if (remoteSequenceNumber + 1 != sequenceNumber) {
			long lost = ((sequenceNumber - remoteSequenceNumber) - 1);
			Logger.v(LOG_TAG, "Lost frames: '%s'", lost);
		}

		setRemoteSequenceNumber(sequenceNumber);
	}

	/**
	 * Sets the remoteSequenceNumber
	 *
	 * @param sequenceNumber The sequenceNumber to be set as the latest seen remoteSequenceNumber
	 */
	void setRemoteSequenceNumber(long sequenceNumber) {
		this.remoteSequenceNumber = sequenceNumber;
	}

	/**
	 * Updates the smoothed skewed transit time using the sent time of a received frame.
	 *
	 * @param remoteSentTime the remoteSentTime received in the frame for which the clock is going to be updated.
	 */
	void updateClocks(long remoteSentTime) {
		long now = clock.nowMillis();
		long skewedTransitTimeDiff = now - remoteSentTime;

		// Zero is taken as unset, so the first frame seeds the average with its raw difference.
		if (smoothSkewedTransitTimeIn != 0) {
			// A negative gap counts as 0.
			long diffTime = Math.max(0, now - lastFrameTime);
			// Weight falls as the gap between frames grows: 0 ms keeps the old average (weight 1),
			// 45000 ms gives 0.5, 135000 ms gives 0.25.
			double weight = 1 / ((diffTime / 45000.0) + 1);
			smoothSkewedTransitTimeIn = weight * smoothSkewedTransitTimeIn + (1 - weight) * skewedTransitTimeDiff;
		} else {
			smoothSkewedTransitTimeIn = skewedTransitTimeDiff;
		}

		// The next call measures its gap from this frame's local arrival time.
		lastFrameTime = now;
	}

	private StringBuilder getHeaderRawMessage() {
		StringBuilder builder = new StringBuilder();
		builder.append(clock.nowMillis()).append(Frames.LINE_SEPARATOR);
		builder.append(smoothSkewedTransitTimeIn).append(Frames.LINE_SEPARATOR);
		// Pre-increment, so the first frame sent carries 1.
		builder.append(++localSequenceNumber).append(Frames.LINE_SEPARATOR);
		builder.append(remoteSequenceNumber).append(Frames.LINE_SEPARATOR);
		return builder;
	}
}
