/*
 * Holds one server update as a path of keys plus the JSON object to apply there, and supplies the
 * Gson deserializer that builds it from a message's "path" and "update" members. Missing or
 * malformed members become an empty object, or take the empty-path route, rather than null.
 * getUpdate hands out deep copies, so callers cannot change the stored object.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zendesk.util.CollectionUtils;
import com.zendesk.util.StringUtils;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents each of the updates results sent from the server via WebSockets.
 */
final class PathUpdate {

	/**
	 * Provides access to the dot notation location the update applies too
	 *
	 * @return the location the update applies
	 */
	@NonNull
	List<String> getPath() {
		return path;
	}

	/**
	 * Provides access to the JsonObject that the update represents
	 *
	 * @return the JsonObject that the update represents
	 */
	@NonNull
	JsonObject getUpdate() {
		return update.deepCopy();
	}

	PathUpdate(@NonNull List<String> location, @NonNull JsonObject update) {
		this.path = location;
		this.update = update;
	}

	@Override
	public String toString() {
		return "PathUpdate{" +
				"path=" + path +
				", update=" + update +
				'}';
	}


	private final List<String> path;
	private final JsonObject update;

	static final JsonDeserializer GSON_DESERIALIZER = new JsonDeserializer<PathUpdate>() {
		@Override
		public PathUpdate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {

			// getAsJsonObject throws IllegalStateException when the element is not a JSON object.
			final JsonObject jsonObject = json.getAsJsonObject();

			final JsonElement jsonPath = jsonObject.get("path");
			final JsonElement jsonUpdate = jsonObject.get("update");

			return new PathUpdate(parsePath(jsonPath, context), parseUpdate(jsonUpdate));
		}

		@NonNull
		private JsonObject parseUpdate(@Nullable JsonElement jsonElement) {
			if (jsonElement != null && jsonElement.isJsonObject()) {
				return jsonElement.getAsJsonObject();
			}
			return new JsonObject();
		}

		@NonNull
		private List<String> parsePath(@Nullable JsonElement jsonElement, @NonNull JsonDeserializationContext context) {
			if (jsonElement == null) {
				return Collections.emptyList();
			}
			List<String> path = null;
			// An array is read as a list of strings. A string is split on dots, so
			// "chat.visitor.name" becomes ["chat", "visitor", "name"]. Any other element type, or
			// an empty string, leaves path null.
			if (jsonElement.isJsonArray()) {
				final Type listType = new TypeToken<List<String>>() {
				}.getType();
				path = context.deserialize(jsonElement, listType);
			} else if (jsonElement.isJsonPrimitive()) {
				final String pathAsString = jsonElement.getAsString();
				if (StringUtils.hasLength(pathAsString)) {
					// Arrays.asList gives a fixed-size list, so callers cannot add elements to
					// this path or remove any.
					path = Arrays.asList(pathAsString.split("\\."));
				}
			}
			return CollectionUtils.ensureEmpty(path);
		}
	};
}
