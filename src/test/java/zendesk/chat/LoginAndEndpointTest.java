/*
 * Checks three mappings that need no socket. It covers the JSON keys under which Gson writes
 * anonymous and authenticated LoginDetails, the URL that MediatorEndpoint builds from a base, a
 * socket id and the clock, and the reason, status and URL that WebSocketErrorResponse draws from
 * an exception and an optional HTTP response.
 */
package zendesk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zendesk.util.StringUtils;

import org.junit.Test;

import java.io.IOException;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class LoginAndEndpointTest {
	private final Gson gson = new ChatSocketClient.Builder(null).build().getGson();
	/**
	 * The arguments map, in order, to accountKey, app_id, ua, source_ver, ref, url and title.
	 */
	private final LoginDetailsFactory factory = new LoginDetailsFactory("key", "app", "agent", "2.0", null, "http://page", "Page");

	@Test
	public void loginsSendTheirFieldsUnderTheServersKeys() {
		JsonObject anonymous = gson.toJsonTree(factory.buildAnonymousLoginDetails("m1")).getAsJsonObject();
		assertEquals("register", anonymous.get("__type").getAsString());
		assertEquals("key", anonymous.get("accountKey").getAsString());
		assertEquals("app", anonymous.get("app_id").getAsString());
		assertEquals("m1", anonymous.get("mID").getAsString());
		assertEquals("agent", anonymous.get("ua").getAsString());
		assertEquals("2.0", anonymous.get("source_ver").getAsString());
		assertEquals("Page", anonymous.get("title").getAsString());
		assertEquals("http://page", anonymous.get("url").getAsString());
		// ref, given as null, is written as an explicit JSON null, while idt is left out of the
		// anonymous login altogether.
		assertTrue(anonymous.get("ref").isJsonNull());
		assertFalse(anonymous.has("idt"));

		// An authenticated login carries the token under idt and has no mID.
		JsonObject authenticated = gson.toJsonTree(factory.buildAuthenticatedLoginDetails("jwt")).getAsJsonObject();
		assertEquals("jwt", authenticated.get("idt").getAsString());
		assertEquals("Page", authenticated.get("title").getAsString());
		assertEquals("http://page", authenticated.get("url").getAsString());
		assertFalse(authenticated.has("mID"));
	}

	@Test
	public void endpointUrlCarriesSocketIdAndTime() {
		// The URL is the base, then /ws/, the socket id, /c/ and the clock's milliseconds.
		assertEquals("ws://host/ws/s1/c/12345", new MediatorEndpoint("ws://host", () -> 12345L).generateUrl("s1"));
	}

	@Test
	public void socketErrorReasonAndStatusComeFromTheResponseWhenThereIsOne() {
		// A response built by hand, with status 403 and an empty message.
		Response response = new Response.Builder().request(new Request.Builder().url("http://host/ws").build())
				.protocol(Protocol.HTTP_1_1).code(403).message("").build();
		OkHttpWebSocket.WebSocketErrorResponse withResponse = new OkHttpWebSocket.WebSocketErrorResponse(new IOException("x"), response);
		// The reason is the exception message and the status, joined by a line separator. The
		// status comes from the response code and the URL from its request.
		assertEquals("x" + StringUtils.LINE_SEPARATOR + "403", withResponse.getReason());
		assertEquals(403, withResponse.getStatus());
		assertEquals("http://host/ws", withResponse.getUrl());
		assertTrue(withResponse.isHttpError());

		OkHttpWebSocket.WebSocketErrorResponse withoutResponse = new OkHttpWebSocket.WebSocketErrorResponse(new IOException("x"), null);
		// Without a response, the reason is the exception message alone, the status is -1, and the
		// error counts as a network error.
		assertEquals("x", withoutResponse.getReason());
		assertEquals(-1, withoutResponse.getStatus());
		assertTrue(withoutResponse.isNetworkError());
	}
}
