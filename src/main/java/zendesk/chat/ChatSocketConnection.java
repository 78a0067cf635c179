/*
 * Contract for one chat socket: send path values with optional acknowledgement callbacks, read
 * state and socket id, and disconnect.
 */
package zendesk.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendesk.service.ZendeskCallback;

interface ChatSocketConnection {
	void send(@NonNull PathValue pathValue, @Nullable ZendeskCallback<PathValue> callback);

	@NonNull State getState();

	@NonNull String getSocketId();

	void disconnect();

	enum State {
		CONNECTING, CONNECTED, CLOSED
	}
}
