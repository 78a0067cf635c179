/*
 * Checks both directions of the text frame format. FrameMapper turns raw frames into Frames
 * objects, or null when a frame is malformed. FrameFactory writes header lines, counts sequence
 * numbers and smooths the transit time from a clock the test controls. Both use the Gson that
 * ChatSocketClient.Builder produces.
 */
package zendesk.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class FramesTest {
	/**
	 * The Builder gets no endpoint because only its Gson is used here.
	 */
	private final Gson gson = new ChatSocketClient.Builder(null).build().getGson();
	private final FrameMapper mapper = new FrameMapper(gson);

	@Test
	public void malformedFramesAreDropped() {
		// In order, these are an empty frame, a frame with no command line, a non-numeric sent
		// time, and the unknown command z.
		assertNull(mapper.transform(""));
		assertNull(mapper.transform("1\n0.0\n1\n0"));
		assertNull(mapper.transform("x\n0.0\n1\n0\np"));
		assertNull(mapper.transform("1\n0.0\n1\n0\nz\npayload"));
	}

	@Test
	public void headerAndPlainCommandsAreParsed() {
		// Fields are read by position: 1000 is the sent time, 2.5 the transit time, 7 the sequence
		// number and p the command, PING.
		Frames.Base frame = mapper.transform("1000\n2.5\n7\n3\np");
		assertEquals(1000, frame.getRemoteSentTime());
		assertEquals(2.5, frame.getRemoteSmoothSkewedTransitTimeIn(), 0);
		assertEquals(7, frame.getSequenceNumber());
		assertEquals(Frames.Command.PING, frame.getCommand());
		assertEquals(Frames.Command.ABORT, mapper.transform("1\n0\n1\n0\na").getCommand());
		assertEquals(Frames.Command.INQUIRY, mapper.transform("1\n0\n1\n0\ne").getCommand());
	}

	@Test
	public void keepAliveMessageHasNoPayload() {
		// The payload null marks a keep-alive. The command stays MESSAGE, but the result is a
		// plain Base, not a Message.
		Frames.Base frame = mapper.transform("1\n0\n1\n0\nd\nnull");
		assertEquals(Frames.Command.MESSAGE, frame.getCommand());
		assertFalse(frame instanceof Frames.Message);
	}

	@Test
	public void messageLinesSplitIntoAcksAndPathUpdates() {
		// Lines wrapped in raw become MessageAcks, and all other lines become path updates, kept
		// in their order. A status of fail maps to FAILURE, along with __statusCode and error.
		Frames.Message frame = (Frames.Message) mapper.transform("1\n0\n1\n0\nd\n"
				+ "{\"path\":\"a.b\",\"update\":{\"x\":1}}\n"
				+ "{\"raw\":{\"__messageID\":\"m1\",\"__status\":\"fail\",\"__statusCode\":400,\"error\":\"bad\"}}\n"
				+ "{\"path\":[\"c\"],\"update\":{}}");
		assertEquals(2, frame.getPathUpdates().size());
		assertEquals(Arrays.asList("a", "b"), frame.getPathUpdates().get(0).getPath());
		assertEquals(1, frame.getPathUpdates().get(0).getUpdate().get("x").getAsInt());
		assertEquals(1, frame.getMessageAck().size());
		MessageAck ack = frame.getMessageAck().get(0);
		assertEquals("m1", ack.getId());
		assertEquals(MessageAck.Status.FAILURE, ack.getStatus());
		assertEquals(Integer.valueOf(400), ack.getStatusCode());
		assertEquals("bad", ack.getError());
		// A d frame with no payload line still gives a Message, only with no updates. This differs
		// from the null payload above.
		assertTrue(((Frames.Message) mapper.transform("1\n0\n1\n0\nd")).getPathUpdates().isEmpty());
	}

	@Test
	public void newConnectionCarriesItsIntervalWhenValid() {
		// The interval is parsed as a number. A non-numeric or missing payload leaves a plain Base
		// with the command NEW_CONNECTION.
		Frames.Base frame = mapper.transform("1\n0\n4\n0\nn\n5000");
		assertEquals(5000, ((Frames.NewConnection) frame).getKeepAliveInterval());
		frame = mapper.transform("1\n0\n4\n0\nn\nsoon");
		assertEquals(Frames.Command.NEW_CONNECTION, frame.getCommand());
		assertFalse(frame instanceof Frames.NewConnection);
		assertFalse(mapper.transform("1\n0\n4\n0\nn") instanceof Frames.NewConnection);
	}

	@Test
	public void factoryWritesHeaderLinesAndCountsSequenceNumbers() {
		// A one-element array lets the clock lambda see the time change.
		long[] now = {1000};
		FrameFactory factory = new FrameFactory(gson, () -> now[0]);
		// Before any clock update the transit time is 0.0. The first frame is number 1, and it has
		// seen remote frame 0.
		assertArrayEquals(new String[]{"1000", "0.0", "1", "0", "d", "{\"k\":\"v\"}"},
				factory.generateRawMessage(Frames.Command.MESSAGE, Collections.singletonMap("k", "v")).split("\n"));
		// Records 7 as the last remote sequence number, so the next frame carries 2 and 7.
		factory.checkAndUpdateRemoteSequenceNumber(7);
		assertTrue(factory.generateRawMessage(Frames.Command.PING, "{}").startsWith("1000\n0.0\n2\n7\np\n"));
	}

	@Test
	public void factorySmoothsTransitTimeByTheGapBetweenFrames() {
		long[] now = {1000};
		FrameFactory factory = new FrameFactory(gson, () -> now[0]);
		factory.updateClocks(900);
		// The first sample is taken as it is: 1000 minus 900 is 100.
		assertEquals("100.0", factory.generateRawMessage(Frames.Command.PING, "{}").split("\n")[1]);
		// 45000 ms after the last frame arrived, old and new samples weigh half each.
		now[0] = 46000;
		factory.updateClocks(45700);
		// The second sample is 46000 minus 45700, which is 300. Half weight each gives (100 + 300)
		// / 2 = 200.
		assertEquals("200.0", factory.generateRawMessage(Frames.Command.PING, "{}").split("\n")[1]);
	}
}
