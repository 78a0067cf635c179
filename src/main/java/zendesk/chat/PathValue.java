/*
 * Holds one outgoing value, which Gson writes under __messageID, path and value. Every instance
 * draws a fresh random id when built. Two sends of equal path and value therefore get distinct
 * ids, and each ack finds its own callback. Sending the same instance twice reuses its id.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * A value sent to a dot-notation path. Its id goes out under the key that the server's
 * MessageAck names, so the ack can be matched to this send.
 */
final class PathValue {
	@SerializedName("__messageID")
	private final String id;
	@SerializedName("path")
	private final String path;
	@SerializedName("value")
	private final JsonElement value;

	PathValue(@NonNull String path, @Nullable JsonElement value) {
		this.id = Utils.randomId();
		this.path = path;
		this.value = value;
	}

	@NonNull
	String getId() {
		return id;
	}

	@NonNull
	String getPath() {
		return path;
	}
}
