package zendesk.chat;

/**
 * The endpoint specifies how to connect to the WebSocket server.
 */
final class MediatorEndpoint {

	/**
	 * MEDIATOR_URL_FORMAT represents the format for the URL to connect to the Mediator endpoint.
	 * <p>
	 * WebSocket url format:
	 * {1} = base url
	 * {2} = socket id
	 * {3} = current time in milliseconds
	 */
	private static final String MEDIATOR_URL_FORMAT = "%s/ws/%s/c/%d";

	/**
	 * The url of the server the SDK connects to
	 */
	private final String baseUrl;

	/**
	 * Source of the timestamp placed in each URL.
	 */
	private final Clock clock;

	/**
	 * Mediator url for creation path changes listener
	 *
	 * @param baseUrl url of the server
	 */
	MediatorEndpoint(String baseUrl, Clock clock) {
		this.baseUrl = baseUrl;
		this.clock = clock;
	}

	/**
	 * Generates endpoint url
	 *
	 * @param socketId id of the socket
	 * @return url for the mediator endpoint
	 */
	String generateUrl(String socketId) {
		// Each call stamps the current time, so URLs differ between calls. For example, base "b",
		// socket "s" and time 12345 give "b/ws/s/c/12345".
		return String.format(MEDIATOR_URL_FORMAT, baseUrl, socketId, clock.nowMillis());
	}
}
