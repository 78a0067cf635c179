package zendesk.chat;

/**
 * Marker interface to indicate an object is expected to contain login information to be sent to
 * the real-time chat server
 */
interface LoginDetails {
}
