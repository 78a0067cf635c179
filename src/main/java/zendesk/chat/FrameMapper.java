/*
 * Parses raw text frames from the chat server into typed frame objects. A frame is split on
 * newlines into header lines, a command line and payload lines. The first three header lines are
 * parsed as numbers, and the command decides which frame type is built. MESSAGE payload lines are
 * each sorted into acknowledgements or path updates and parsed with Gson, and lines that fail are
 * dropped. A frame that cannot be read returns null, which the caller treats as invalid.
 */
package zendesk.chat;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zendesk.logger.Logger;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class FrameMapper {
	private static final String LOG_TAG = "FrameMapper";

	private static final int REMOTE_TIME_INDEX = 0;
	private static final int REMOTE_SKEWED_TIME_INDEX = 1;
	private static final int SEQUENCE_NUMBER_INDEX = 2;
	/**
	 * Index 3 is skipped; only the sent time, transit estimate and sequence number are read from
	 * the header.
	 */
	private static final int COMMAND_INDEX = 4;
	private static final int PAYLOAD_INDEX = COMMAND_INDEX + 1;

	private final Gson gson;

	FrameMapper(Gson gson) {
		this.gson = gson;
	}

	@Nullable
	Frames.Base transform(@Nullable String payload) {
		if (!StringUtils.hasLength(payload)) {
			return null;
		}

		String[] data = payload.split(Frames.LINE_SEPARATOR);

		// At least five lines are needed so that the command at index 4 exists, and a frame with
		// exactly five lines has no payload. String.split also drops trailing empty strings, so
		// trailing newlines do not count as lines.
		if (data.length < PAYLOAD_INDEX) {
			Logger.w(LOG_TAG, "Frame isn't long enough. Skipping. '%s'", payload);
			return null;
		}

		long remoteSentTime;
		double remoteSmoothSkewedTransitTime;
		long sequenceNumber;
		try {
			remoteSentTime = Long.parseLong(data[REMOTE_TIME_INDEX]);
			remoteSmoothSkewedTransitTime = Double.parseDouble(data[REMOTE_SKEWED_TIME_INDEX]);
			sequenceNumber = Long.parseLong(data[SEQUENCE_NUMBER_INDEX]);
		} catch (NumberFormatException e) {
			Logger.w(LOG_TAG, "Unable to parse number. Skipping.");
			return null;
		}


		Frames.Command command = Frames.Command.fromCommand(data[COMMAND_INDEX]);
		// A frame that ends at the command line has an empty payload.
		String firstPayloadLine = data.length > PAYLOAD_INDEX ? data[PAYLOAD_INDEX] : "";

		switch (command) {
			case MESSAGE:
				// Only the first payload line decides a keep-alive. Such a frame is returned as a
				// plain frame, so the connection applies only its sequence check and skips
				// listener and ack handling.
				boolean isKeepAliveMsg = Frames.KEEP_ALIVE_PAYLOAD.equals(firstPayloadLine);

				if (isKeepAliveMsg) {
					Logger.d(LOG_TAG, "Keep alive message.");
					return new Frames.Base(remoteSentTime, remoteSmoothSkewedTransitTime, sequenceNumber, command);
				}

				List<String> messageAck = new ArrayList<>();
				List<String> pathUpdates = new ArrayList<>();
				// Each payload line is one JSON document. For example, two lines, one with a raw
				// member and one without, give one ack and one path update.
				String[] messages = Arrays.copyOfRange(data, PAYLOAD_INDEX, data.length);
				for (String message : messages) {
					if (isMessageAck(message)) {
						messageAck.add(message);
					} else {
						pathUpdates.add(message);
					}
				}

				return new Frames.Message(remoteSentTime, remoteSmoothSkewedTransitTime, sequenceNumber, command, stringsToPathUpdates(pathUpdates), stringsToMessageAcks(messageAck));
			case NEW_CONNECTION:
				try {
					// The interval comes from the first payload line, in the milliseconds that
					// KeepAliveSignal schedules with.
					long keepAliveInterval = Long.parseLong(firstPayloadLine);
					return new Frames.NewConnection(remoteSentTime, remoteSmoothSkewedTransitTime, sequenceNumber, command, keepAliveInterval);
				} catch (NumberFormatException e) {
					// Without a valid interval the frame is returned as a plain frame
				}
				return new Frames.Base(remoteSentTime, remoteSmoothSkewedTransitTime, sequenceNumber, command);
			case PING:
			case ABORT:
			case INQUIRY:
				return new Frames.Base(remoteSentTime, remoteSmoothSkewedTransitTime, sequenceNumber, command);
			case UNKNOWN:
				// Unknown commands fall out of the switch and return null.
				Logger.w(LOG_TAG, "Unknown command received: '%s'", data[COMMAND_INDEX]);
		}

		return null;
	}

	private List<PathUpdate> stringsToPathUpdates(List<String> messages) {
		List<PathUpdate> pathUpdates = new ArrayList<>(messages.size());

		for (String msg : messages) {
			try {
				PathUpdate pathUpdate = gson.fromJson(msg, PathUpdate.class);
				pathUpdates.add(pathUpdate);
			} catch (JsonParseException e) {
				Logger.w(LOG_TAG, "Unable to parse PathUpdate: '%s'", msg);
			}
		}

		return pathUpdates;
	}

	private boolean isMessageAck(String message) {
		try {
			JsonObject rawJson = new JsonParser().parse(message).getAsJsonObject();

			// A line counts as an acknowledgement only when it parses as a JSON object with a raw
			// member. Anything else, unparseable text included, goes to the path updates.
			if (rawJson.get("raw") == null) return false;
			return true;
		} catch (Exception e) {
			Logger.e(LOG_TAG, e.getMessage());
			return false;
		}
	}

	private List<MessageAck> stringsToMessageAcks(List<String> acks) {
		List<MessageAck> messageAcks = new ArrayList<>(acks.size());

		for (String ack : acks) {
			try {
				MessageAck.Wrapper wrapper = gson.fromJson(ack, MessageAck.Wrapper.class);
				messageAcks.add(wrapper.getMessageAck());
			} catch (JsonParseException e) {
				Logger.w(LOG_TAG, "Unable to parse MessageAck: '%s'", ack);
			}
		}

		return messageAcks;
	}
}
