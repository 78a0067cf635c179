/*
 * Stand-in for the maker's logging library, which is not to be fetched: the static calls that this
 * project makes, written through java.util.logging. v and d log below INFO, so a plain run shows
 * only warnings and errors.
 */
package com.zendesk.logger;

import java.util.logging.Level;

public final class Logger {
	private Logger() {
	}

	public static void v(String tag, String message, Object... args) {
		log(Level.FINER, tag, null, message, args);
	}

	public static void d(String tag, String message, Object... args) {
		log(Level.FINE, tag, null, message, args);
	}

	public static void w(String tag, String message, Object... args) {
		log(Level.WARNING, tag, null, message, args);
	}

	public static void e(String tag, String message, Object... args) {
		log(Level.SEVERE, tag, null, message, args);
	}

	public static void e(String tag, String message, Throwable throwable, Object... args) {
		log(Level.SEVERE, tag, throwable, message, args);
	}

	private static void log(Level level, String tag, Throwable throwable, String message, Object... args) {
		java.util.logging.Logger logger = java.util.logging.Logger.getLogger(tag);
		if (logger.isLoggable(level)) {
			String text = args.length > 0 && message != null ? String.format(message, args) : String.valueOf(message);
			logger.logp(level, tag, null, text, throwable);
		}
	}
}
