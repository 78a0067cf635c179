/*
 * Models the server's acknowledgement of one sent message, read through Gson. The inner Wrapper
 * unwraps the ack from a "raw" member, and the double-underscore keys map to id, status and status
 * code.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class MessageAck {

	@NonNull
	public String getId() {
		return id;
	}

	@NonNull
	public Status getStatus() {
		return status;
	}

	@Nullable
	public Integer getStatusCode() {
		return statusCode;
	}

	@Nullable
	public String getError() {
		return error;
	}

	static class Wrapper {
		public MessageAck getMessageAck() {
			return messageAck;
		}

		@SerializedName("raw")
		private MessageAck messageAck;
	}

	/**
	 * The wire strings "ok" and "fail" map to these two constants.
	 */
	enum Status {
		@SerializedName("ok")OK,
		@SerializedName("fail")FAILURE
	}

	MessageAck(@NonNull String id, @NonNull Status status, @Nullable Integer statusCode,
			   @Nullable String error) {
		this.id = id;
		this.status = status;
		this.statusCode = statusCode;
		this.error = error;
	}

	@SerializedName("__messageID")
	private final String id;

	@SerializedName("__status")
	private final Status status;

	@SerializedName("__statusCode")
	private final Integer statusCode;

	/**
	 * This field has no SerializedName, so Gson reads it from a member named error.
	 */
	private final String error;
}
