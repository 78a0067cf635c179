package zendesk.chat;

import java.util.Random;

final class Utils {
	/**
	 * A single generator shared by all calls; java.util.Random may be used from several threads.
	 */
	private static final Random random = new Random();


	private Utils() {
	}


	/**
	 * Returns 22 characters drawn from 0-9 and a-z, giving 36^22 possible ids.
	 */
	static String randomId() {
		/*
		 * Generate random alphanumeric string
		 *
		 * '36' value used as 26 letters in the alphabet and 10 digits (0-9) makes 36 possible values per each character;
		 * '10' value used to translate an integer to a character using char casting (10 digits i.e. 0-9 are already used);
		 * '22' value is used as UUID is of length 36 with 14 '-' character leaving 22 alphanumeric characters.
		 */
		final StringBuilder id = new StringBuilder();

		for (int i = 0; i < 22; i++) {
			final int characterValue = random.nextInt(36);
			if (characterValue < 10) {
				id.append(characterValue);
			} else {
				// 10 maps to 'a' and 35 maps to 'z'.
				final char newCharacter = (char) ('a' + (characterValue - 10));
				id.append(newCharacter);
			}
		}
		return id.toString();
	}

}
