/*
 * Parses and builds the text header of a protocol message. Header bytes are split on runs of
 * whitespace. analyseHeader accepts only PUTCHUNK, STORED, GETCHUNK, CHUNK, DELETE and REMOVED,
 * each with its exact field count and an integer sender ID, and the constructors throw
 * IllegalArgumentException otherwise. toBytes writes the fields back separated by spaces and ended
 * by CR LF CR LF, in a form this parser reads back.
 */
package channels;

import java.util.ArrayList;

import service.Constants;

public class MessageHeader {

	// arguments of the header;
	private String messageType;
	private String version;
	private String senderId;
	private String fileId;
	private String chunkNumber;
	/**
	 * Set only for PUTCHUNK; getDegree reports "1" while it is null.
	 */
	private String degree;

	/**
	 * length is the index of the separator, so only the bytes before it are tokenized.
	 */
	public MessageHeader(byte[] msg, int length) { // Some size of the header, ignore the rest of the message

		// Get the bytes of the header part of the message
		byte[] header = getHeaderPart(msg, length);

		// Tokenize the header
		String headerString = new String(header);
		// split drops trailing empty strings, so the extra spaces toBytes leaves before the
		// separator add no tokens. Leading whitespace would give an empty first token, which no
		// case matches.
		String[] headerElements = headerString.split("\\s+");

		// Analyse header
		if (!analyseHeader(headerElements)) {
			throw new IllegalArgumentException("Minimum header arguments not matched");
		}

	}
	
	public MessageHeader(String[] headerComponents) {
		
		if(!analyseHeader(headerComponents)) {
			throw new IllegalArgumentException("Minimum header arguments not matched");
		}

	}
	
	@Override
	public String toString() {
		if(messageType.equals("PUTCHUNK")) {
			return messageType + " " + version + " " + senderId + " " + fileId + " " + chunkNumber + " " + degree;
		} else {
			return messageType + " " + version + " " + senderId + " " + fileId + " " + chunkNumber;
		}
	}

	public String getMessageType() {
		return messageType;
	}

	private void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getVersion() {
		return version;
	}

	private void setVersion(String version) {
		this.version = version;
	}

	public String getSenderId() {
		return senderId;
	}

	/**
	 * Accepts the ID only if it parses as an int, which lets the channels call Integer.parseInt on
	 * it later.
	 */
	private boolean setSenderId(String senderId) {
		try {
			Integer.parseInt(senderId);
			this.senderId = senderId;
			return true; 
		} catch (Exception e) {
			return false;
		}
	}

	public String getFileId() {
		return fileId;
	}

	private void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getChunkNumber() {
		return chunkNumber;
	}

	private void setChunkNumber(String chunkNumber) {
		this.chunkNumber = chunkNumber;
	}

	public String getDegree() {
		if (degree == null)
			return "1";
		else
			return degree;
	}

	private void setDegree(String degree) {
		this.degree = degree;
	}

	private byte[] getHeaderPart(byte[] msg, int length) {
		
		byte[] headerPart = new byte[length];

		for (int i = 0; i < length; i++) {
			headerPart[i] = msg[i];
		}
		
		return headerPart;
	}
	
	public ArrayList<Byte> toBytes() {
		ArrayList<Byte> headerBytes = new ArrayList<Byte>();
		
		Byte space = " ".getBytes()[0];
		
		for(Byte b : this.getMessageType().getBytes()) {
			headerBytes.add(b);
		}
		headerBytes.add(space);
		
		for(Byte b : this.getVersion().getBytes()) {
			headerBytes.add(b);
		}
		headerBytes.add(space);
		
		for(Byte b : this.getSenderId().getBytes()) {
			headerBytes.add(b);
		}
		headerBytes.add(space);
		
		for(Byte b : this.getFileId().getBytes()) {
			headerBytes.add(b);
		}
		headerBytes.add(space);
		
		// For DELETE the chunk number is skipped but its following space is still written. "DELETE
		// v 3 f" therefore ends in three spaces, which split folds away.
		if(!messageType.equals("DELETE")) {
			for(Byte b : this.getChunkNumber().getBytes()) {
				headerBytes.add(b);
			}
		}
		headerBytes.add(space);
		
		// Only PUTCHUNK writes the degree. A STORED header comes out as "STORED v 3 f 5" followed
		// by two spaces and the separator.
		if(messageType.equals("PUTCHUNK")) {
			for(Byte b : this.getDegree().getBytes()) {
				headerBytes.add(b);
			}
		}
		headerBytes.add(space);
		
		headerBytes.add(Constants.CR);
		headerBytes.add(Constants.LF);
		headerBytes.add(Constants.CR);
		headerBytes.add(Constants.LF);
		
		return headerBytes;
	}
	
	/**
	 * Unboxes toBytes into a plain array, which Channel.sendHeader uses to send a header with no
	 * body.
	 */
	public byte[] headerToBytes() {
		
		ArrayList<Byte> headerBytes = toBytes();
		
		byte[] toReturn = new byte[headerBytes.size()];
		
		int i = 0;
		for(Byte b : headerBytes) {
			toReturn[i] = b;
			i++;
		}
		
		return toReturn;
	}

	// Accepted combinations
	private boolean analyseHeader(String h[]) {

		// split never returns an empty array, so h[0] exists. Each case checks the field count
		// before reading h[1] onward, which keeps every index in range.
		switch (h[0]) {
		case "PUTCHUNK":
			// PUTCHUNK <Version> <SenderId> <FileId> <ChunkNumber> <ReplicationDeg>
			if (h.length != Constants.PUTCHUNK_N_ARGS) {
				return false;
			}
			setMessageType(h[0]);
			setVersion(h[1]);
			if(!setSenderId(h[2])) {
				return false;
			}
			setFileId(h[3]);
			setChunkNumber(h[4]);
			setDegree(h[5]);
			return true;
		case "STORED":
			// STORED <Version> <SenderId> <FileId> <ChunkNumber>
			if (h.length != Constants.STORED_N_ARGS) {
				return false;
			}
			setMessageType(h[0]);
			setVersion(h[1]);
			if(!setSenderId(h[2])) {
				return false;
			}
			setFileId(h[3]);
			setChunkNumber(h[4]);
			return true;
		case "GETCHUNK":
			// GETCHUNK <Version> <SenderId> <FileId> <ChunkNumber>
			if (h.length != Constants.GETCHUNK_N_ARGS) {
				return false;
			}
			setMessageType(h[0]);
			setVersion(h[1]);
			if(!setSenderId(h[2])) {
				return false;
			}
			setFileId(h[3]);
			setChunkNumber(h[4]);
			return true;
		case "CHUNK":
			// CHUNK <Version> <SenderId> <FileId> <ChunkNumber>
			if (h.length != Constants.CHUNK_N_ARGS) {
				return false;
			}
			setMessageType(h[0]);
			setVersion(h[1]);
			if(!setSenderId(h[2])) {
				return false;
			}
			setFileId(h[3]);
			setChunkNumber(h[4]);
			return true;
		case "DELETE":
			// DELETE <Version> <SenderId> <FileId>
			if (h.length != Constants.DELETE_N_ARGS) {
				return false;
			}
			setMessageType(h[0]);
			setVersion(h[1]);
			if(!setSenderId(h[2])) {
				return false;
			}
			setFileId(h[3]);
			return true;
		case "REMOVED":
			// REMOVED <Version> <SenderId> <FileId> <ChunkNumber>
			if (h.length != Constants.REMOVED_N_ARGS) {
				return false;
			}
			setMessageType(h[0]);
			setVersion(h[1]);
			if(!setSenderId(h[2])) {
				return false;
			}
			setFileId(h[3]);
			setChunkNumber(h[4]);
			return true;
		default:
			break;
		}

		return false;
	}
}
