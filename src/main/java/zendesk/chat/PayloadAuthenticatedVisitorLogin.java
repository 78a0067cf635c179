package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Login frame for a visitor identified by a token. It differs from the anonymous frame only in
 * sending "idt" in place of "mID". Gson writes each field under its SerializedName key.
 */
final class PayloadAuthenticatedVisitorLogin implements LoginDetails {

	/**
	 * The type of packet, will always be "register"
	 */
	String getType() {
		return type;
	}

	/**
	 * The accountKey the chat widget has been enabled for.
	 */
	String getAccountKey() {
		return accountKey;
	}

	/**
	 * An identifier for the mobile app establishing the connection.
	 */
	String getAppId() {
		return appId;
	}

	/**
	 * The user token that identifies the visitor.
	 */
	@NonNull
	String getIdToken() {
		return idToken;
	}

	/**
	 * The UserAgent string of the client.
	 */
	String getUserAgent() {
		return userAgent;
	}

	/**
	 * Declare that the requesting app is a mobile application
	 */
	String getDt() {
		return dt;
	}

	/**
	 * Indicates if the 'cookie law' is enabled (It's never)
	 */
	boolean isCookieLaw() {
		return cookieLaw;
	}

	/**
	 * Declare that the requesting app is an android sdk
	 */
	String getSource() {
		return source;
	}

	/**
	 * The source version of the Android SDK
	 */
	String getSourceVersion() {
		return sourceVersion;
	}

	/**
	 * The referrer, for getting analytic information.
	 */
	@Nullable
	String getRef() {
		return ref;
	}

	@NonNull
	String getTitle() {
		return title;
	}
	@NonNull
	String getUrl() {
		return url;
	}

	/**
	 * The labels here are for logs only and do not all match the JSON keys.
	 */
	@Override
	public String toString() {
		return "VisitorLoginDetail{"
				+ "type='" + type + '\''
				+ ", accountKey='" + accountKey + '\''
				+ ", app_id='" + appId + '\''
				+ ", idToken='" + idToken + '\''
				+ ", userAgent='" + userAgent + '\''
				+ ", dt='" + dt + '\''
				+ ", cookieLaw=" + cookieLaw + '\''
				+ ", source=" + source + '\''
				+ ", sourceVersion=" + sourceVersion
				+ ", ref=" + ref
				+ ", title=" + title
				+ ", url=" + url
				+ '}';
	}

	/**
	 * Every instance sends type "register", dt "mobile" and cookie_law false.
	 */
	@SerializedName("__type")
	private final String type = "register";
	@SerializedName("accountKey")
	private final String accountKey;
	@SerializedName("app_id")
	private final String appId;
	/**
	 * Sent as "idt". The constructor requires it to be non-null.
	 */
	@SerializedName("idt")
	private final String idToken;
	@SerializedName("ua")
	private final String userAgent;
	@SerializedName("dt")
	private final String dt = "mobile";
	@SerializedName("cookie_law")
	private final boolean cookieLaw = false;
	@SerializedName("source")
	private final String source;
	@SerializedName("source_ver")
	private final String sourceVersion;
	/**
	 * Sent as "ref" and may be null. The title and url that follow are required.
	 */
	@SerializedName("ref")
	private final String ref;
	@SerializedName("title")
	private final String title;
	@SerializedName("url")
	private final String url;

	PayloadAuthenticatedVisitorLogin(@NonNull String accountKey, @NonNull String appId,
			@NonNull String idToken,
			@NonNull String userAgent,
			@NonNull String sourceVersion,
			@Nullable String ref,
			@NonNull String title,
			@NonNull String url
	) {
		this.accountKey = accountKey;
		this.appId = appId;
		this.idToken = idToken;
		this.userAgent = userAgent;
		// The same source value is used for every instance.
		this.source = "android_sdk";
		this.sourceVersion = sourceVersion;
		this.ref = ref;
		this.title = title;
		this.url = url;
	}
}
