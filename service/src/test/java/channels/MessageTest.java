/*
 * Checks how Message splits a received datagram into header and body, and that a body over 64000
 * bytes is refused. The limit applies both when a message is built from a header and content and
 * when one is parsed from bytes.
 */
package channels;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MessageTest {

	private static final MessageHeader PUTCHUNK = new MessageHeader(new String[] { "PUTCHUNK", "1.0", "7", "abc", "0", "2" });

	@Test
	void bodyStartsAfterTheFirstSeparatorAndEndsAtTheReceivedLength() {
		// The body holds its own CR LF CR LF and trailing zeros, so only the first separator may
		// end the header and the zeros must be kept.
		byte[] body = { 0, 13, 10, 13, 10, 5, 0, 0 };
		byte[] sent = new Message(PUTCHUNK, body).toBytes();
		// The buffer is larger than the message and zero-padded past it. The received length, not
		// the buffer size, must bound the body.
		byte[] buffer = new byte[65024];
		System.arraycopy(sent, 0, buffer, 0, sent.length);

		Message received = new Message(buffer, sent.length);
		assertEquals("PUTCHUNK 1.0 7 abc 0 2", received.getHeader().toString());
		assertArrayEquals(body, received.getChunkContent());

		// "STORED 1.0 7 abc 0" is 18 bytes with no separator, so no header end can be found.
		assertThrows(IllegalArgumentException.class, () -> new Message("STORED 1.0 7 abc 0".getBytes(), 18));
	}

	@Test
	void aBodyOver64000BytesIsRefused() {
		// 64000 bytes is the largest accepted body, and 64001 is refused by this constructor.
		assertEquals(64000, new Message(PUTCHUNK, new byte[64000]).getChunkContent().length);
		assertThrows(IllegalArgumentException.class, () -> new Message(PUTCHUNK, new byte[64001]));

		// The same 64001-byte body, parsed from a datagram, is also refused.
		byte[] header = PUTCHUNK.headerToBytes();
		byte[] datagram = new byte[header.length + 64001];
		System.arraycopy(header, 0, datagram, 0, header.length);
		assertThrows(IllegalArgumentException.class, () -> new Message(datagram, datagram.length));
	}
}
