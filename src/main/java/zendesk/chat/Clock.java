/*
 * Supplies the current time in milliseconds; SYSTEM_CLOCK reads System.currentTimeMillis.
 */
package zendesk.chat;

/**
 * Source of the current time; tests hand in their own.
 */
interface Clock {
	Clock SYSTEM_CLOCK = new Clock() {
		@Override
		public long nowMillis() {
			return System.currentTimeMillis();
		}
	};

	long nowMillis();
}
