/*
 * Holds the connection details that stay fixed for a session and turns them into login payloads.
 * The anonymous payload carries an optional machine id and the authenticated payload carries a
 * JWT. Both builders pass the same stored values, so the two payloads differ only in the visitor
 * identifier.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class LoginDetailsFactory {

	LoginDetailsFactory(@NonNull String accountKey, @NonNull String appId,
						@NonNull String userAgent, @NonNull String sourceVersion,
						@Nullable String ref, @NonNull String url, @NonNull String title) {
		this.accountKey = accountKey;
		this.appId = appId;
		this.userAgent = userAgent;
		this.sourceVersion = sourceVersion;
		this.ref = ref;
		this.url = url;
		this.title = title;
	}

	@NonNull
	LoginDetails buildAnonymousLoginDetails(@Nullable String machineId) {
		return new PayloadAnonymousVisitorLogin(accountKey, appId,
				machineId, userAgent,
				sourceVersion,
				ref, title, url);
	}

	@NonNull
	LoginDetails buildAuthenticatedLoginDetails(@NonNull String jwt) {
		return new PayloadAuthenticatedVisitorLogin(accountKey, appId,
				jwt, userAgent, sourceVersion, ref, title,
				url);
	}

	private final String accountKey;
	private final String appId;
	private final String userAgent;
	private final String sourceVersion;
	private final String ref;
	private final String url;
	private final String title;

}
