package zendesk.chat;

import androidx.annotation.NonNull;

import com.zendesk.service.ErrorResponse;

import java.util.List;

/**
 * Listens to events from the underlying WebSocket connection
 */
interface ChatSocketListener {
	/**
	 * Receives all path updates parsed from one message frame together.
	 */
	void onPathUpdateReceived(@NonNull List<PathUpdate> pathUpdates);
	void onStateUpdate(@NonNull ChatSocketConnection.State state);
	void onError(@NonNull ErrorResponse errorResponse);
}
