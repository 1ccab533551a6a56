/*
 * Holds one protocol message as a parsed MessageHeader plus a byte body. Incoming bytes are split
 * at the first CR LF CR LF. The header part goes to MessageHeader, and the bytes after the four
 * separator bytes become the body. toBytes joins the header bytes and body back together for
 * sending.
 */
package channels;

import java.util.ArrayList;

import service.Constants;

public class Message {

	// Header
	private MessageHeader h;

	// Body
	private byte[] chunkData;
	
	/**
	 * Number of valid bytes in the received buffer; zero means the whole array counts.
	 */
	int totalLength = 0;

	public Message(byte[] msg) {
		
		int separation = headerLength(msg);

		if (separation < 0) {
			throw new IllegalArgumentException("Couldn't find separation.");
		}

		// Separate the header
		h = new MessageHeader(msg, separation);

		// Separate the body
		if (!separateChunkData(msg, separation)) {
			throw new IllegalArgumentException("Invalid message, chuk max size exceeded");
		}
	}
	
	public Message(byte[] msg, int length) {
		totalLength = length;
		
		
		int separation = headerLength(msg);

		if (separation < 0) {
			throw new IllegalArgumentException("Couldn't find separation.");
		}
		
		// Separate the header
		h = new MessageHeader(msg, separation);

		// Separate the body
		if (!separateChunkData(msg, separation)) {
			throw new IllegalArgumentException("Invalid message, chuk max size exceeded");
		}
		
	}
	
	
	public void setTotalLength(int length) {
		totalLength = length;
	}
	

	public Message(MessageHeader header, byte[] chunk) {
		
		// Same body limit as for parsed messages.
		if(chunk.length > Constants.MAX_CHUNK_SIZE) {
			throw new IllegalArgumentException("Invalid message, chuk max size exceeded");
		}
		
		h = header;
		chunkData = chunk;
	}

	private int headerLength(byte[] msg) {
		int i = 0;
		// Stops at length minus 4 so that msg[i + 3] stays in range; arrays shorter than four
		// bytes give -1.
		for (i = 0; i <= msg.length - 4; i++) {
			if (msg[i] == Constants.CR && msg[i + 1] == Constants.LF && msg[i + 2] == Constants.CR && msg[i + 3] == Constants.LF) {
				return i;
			}
		}
		return -1;
	}

	private boolean separateChunkData(byte[] msg, int separation) {

		int chunkLength = 0;
		
		// The body length is the valid length minus the header and the separator. With 1000 bytes
		// received and the separator at 30, the body is 1000 - 30 - 4 = 966 bytes.
		if(totalLength <= 0) {
			chunkLength = msg.length - separation - 4;
		} else {
			chunkLength = totalLength - separation - 4;
		}
		
		if(chunkLength > Constants.MAX_CHUNK_SIZE) {
			System.out.println("looks to big");
			return false;
		}

		chunkData = new byte[chunkLength];
		System.arraycopy(msg, separation+4, chunkData, 0, chunkLength);

		return true;
	}

	public MessageHeader getHeader() {
		return h;
	}

	public byte[] getChunkContent() {
		return chunkData;
	}

	/**
	 * The header bytes already end in the separator, so the body follows them directly.
	 */
	public byte[] toBytes() {
		ArrayList<Byte> messageToBeSent = h.toBytes();

		byte[] toReturn = new byte[messageToBeSent.size() + chunkData.length];

		int index = 0;
		for (Byte b : messageToBeSent) {
			toReturn[index] = b;
			index++;
		}

		for (Byte b : chunkData) {
			toReturn[index] = b;
			index++;
		}

		return toReturn;

	}

}
