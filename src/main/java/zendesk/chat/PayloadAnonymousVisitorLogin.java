package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Login frame for a visitor without a token. Gson writes each field under its SerializedName key,
 * so changing a key changes what the server receives.
 */
final class PayloadAnonymousVisitorLogin implements LoginDetails {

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
	 * A unique identifier for the visitor.
	 */
	@Nullable
	String getMachineId() {
		return machineId;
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
	 * Indicates if the 'cookie law' is enabled (it's never)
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
				+ ", machineId='" + machineId + '\''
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
	 * Sent as "mID". It may be null.
	 */
	@SerializedName("mID")
	private final String machineId;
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

	PayloadAnonymousVisitorLogin(@NonNull String accountKey, @NonNull String appId,
								 @Nullable String machineId,
								 @NonNull String userAgent,
								 @NonNull String sourceVersion,
								 @Nullable String ref,
								 @NonNull String title,
								 @NonNull String url
	) {
		this.accountKey = accountKey;
		this.appId = appId;
		this.machineId = machineId;
		this.userAgent = userAgent;
		// The same source value is used for every instance.
		this.source = "android_sdk";
		this.sourceVersion = sourceVersion;
		this.ref = ref;
		this.title = title;
		this.url = url;
	}
}
