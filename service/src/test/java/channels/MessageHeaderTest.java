/*
 * Checks that MessageHeader accepts each message type only with that type's exact number of
 * space-separated fields and a numeric sender, and refuses any other type. It also checks that a
 * header built from a field array and written by headerToBytes reads back the same. Every parse
 * goes through the helper below, which frames the text the way a received datagram ends its
 * header.
 */
package channels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MessageHeaderTest {

	/**
	 * Appends the CRLF CRLF separator and passes the count of bytes before it, so "DELETE 1.0 7
	 * abc" gives a 20-byte array and the length 16.
	 */
	private static MessageHeader parse(String header) {
		byte[] bytes = (header + "\r\n\r\n").getBytes();
		return new MessageHeader(bytes, bytes.length - 4);
	}

	@Test
	void eachTypeIsAcceptedOnlyWithItsFieldCountAndANumericSender() {
		// Each type's field count; copyOf below cuts the six sample fields to it, so DELETE keeps
		// only "DELETE 1.0 7 abc".
		Map<String, Integer> counts = Map.of("PUTCHUNK", 6, "STORED", 5, "GETCHUNK", 5, "CHUNK", 5, "DELETE", 4, "REMOVED", 5);
		counts.forEach((type, count) -> {
			String[] fields = Arrays.copyOf(new String[] { type, "1.0", "7", "abc", "3", "2" }, count);
			MessageHeader h = parse(String.join(" ", fields));
			assertEquals(type, h.getMessageType());
			assertEquals("7", h.getSenderId());
			assertEquals("abc", h.getFileId());

			// What the peers send, DELETE's blank fields included, reads back the same.
			byte[] sent = new MessageHeader(fields).headerToBytes();
			assertEquals(h.toString(), new MessageHeader(sent, sent.length - 4).toString());

			// One field too many or one too few is refused, and the type is the failure message.
			assertThrows(IllegalArgumentException.class, () -> parse(String.join(" ", fields) + " 9"), type);
			assertThrows(IllegalArgumentException.class, () -> parse(String.join(" ", Arrays.copyOf(fields, count - 1))), type);
			// The sender is replaced only after the count checks, because assertThrows runs each
			// lambda at once and the later lambdas read the same array.
			fields[2] = "seven";
			assertThrows(IllegalArgumentException.class, () -> parse(String.join(" ", fields)), type);
		});
		// A type not in the map is refused even with five well-formed fields.
		assertThrows(IllegalArgumentException.class, () -> parse("HELLO 1.0 7 abc 3"));
	}
}
