/*
 * Holds the protocol constants, the command codes carried on each frame's command line, and the
 * immutable frame types that FrameMapper builds. Base carries the header values every frame has.
 * NewConnection adds the keep-alive interval, and Message adds the parsed path updates and
 * acknowledgements.
 */
package zendesk.chat;

import java.util.List;

/**
 * Frame types and constants used by the chat socket protocol.
 */
final class Frames {
	/**
	 * Compared against the first payload line of MESSAGE frames, and sent both by the keep-alive
	 * timer and in replies to inquiries.
	 */
	static String KEEP_ALIVE_PAYLOAD = "null";

	/**
	 * Frames are split and joined on this single newline character.
	 */
	static String LINE_SEPARATOR = "\n";

	private Frames() {
	}

	enum Command {
		MESSAGE("d"),
		NEW_CONNECTION("n"),
		PING("p"),
		ABORT("a"),
		INQUIRY("e"),
		UNKNOWN("unknown");

		private final String command;

		Command(String command) {
			this.command = command;
		}

		/**
		 * Matching is an exact, case-sensitive comparison against each code. Anything else becomes
		 * UNKNOWN, including null; for example, D in upper case maps to UNKNOWN.
		 */
		static Command fromCommand(String command) {
			for (Command c : values()) {
				if (c.command.equals(command)) {
					return c;
				}
			}
			return Command.UNKNOWN;
		}

		public String getRawCommand() {
			return command;
		}
	}

	static class Base {
		private final long remoteSentTime;
		private final double remoteSmoothSkewedTransitTimeIn;
		private final long sequenceNumber;
		private final Command command;

		Base(long remoteSentTime, double remoteSmoothSkewedTransitTimeIn, long sequenceNumber, Command command) {
			this.remoteSentTime = remoteSentTime;
			this.remoteSmoothSkewedTransitTimeIn = remoteSmoothSkewedTransitTimeIn;
			this.sequenceNumber = sequenceNumber;
			this.command = command;
		}

		long getRemoteSentTime() {
			return remoteSentTime;
		}

		double getRemoteSmoothSkewedTransitTimeIn() {
			return remoteSmoothSkewedTransitTimeIn;
		}

		long getSequenceNumber() {
			return sequenceNumber;
		}

		Command getCommand() {
			return command;
		}
	}

	static class NewConnection extends Base {
		/**
		 * Milliseconds between keep-alive pings.
		 */
		private final long keepAliveInterval;

		NewConnection(long remoteSentTime, double remoteSmoothSkewedTransitTimeIn, long sequenceNumber, Command command, long keepAliveInterval) {
			super(remoteSentTime, remoteSmoothSkewedTransitTimeIn, sequenceNumber, command);

			this.keepAliveInterval = keepAliveInterval;
		}

		long getKeepAliveInterval() {
			return keepAliveInterval;
		}
	}

	static class Message extends Base {
		private final List<PathUpdate> pathUpdates;
		private final List<MessageAck> messageAck;

		Message(long remoteSentTime, double remoteSmoothSkewedTransitTimeIn, long sequenceNumber, Command command, List<PathUpdate> pathUpdates, List<MessageAck> messageAck) {
			super(remoteSentTime, remoteSmoothSkewedTransitTimeIn, sequenceNumber, command);

			this.pathUpdates = pathUpdates;
			this.messageAck = messageAck;
		}

		List<PathUpdate> getPathUpdates() {
			return pathUpdates;
		}

		List<MessageAck> getMessageAck() {
			return messageAck;
		}
	}
}
