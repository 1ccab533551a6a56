/*
 * Listens on its channel group for PUTCHUNK messages and, for each one sent by another peer that
 * the Cloud agrees to store, builds a STORED header and hands it to a SendSoredMessageProtocol
 * thread. The run loop keeps the latest message in a field, and the reply header is read from that
 * field. So the header must be built before the next captureData call replaces the message, which
 * is why it is built here before the thread starts.
 */
package channels;

import java.io.IOException;

import protocols.SendSoredMessageProtocol;

import service.Cloud;
import service.Constants;

public class BackupChannel extends Channel {
	
	private Message receivedMessage;

	public BackupChannel(String addr, String port, Cloud cloud) throws IOException {
		super(addr, port, cloud.getID(), cloud);

	}

	public void printLog(String msg) {
		System.out.println("MDB " + serverId + msg);
	}

	@Override
	public void run() {
		printLog(": UP");
		int messageSenderId = -1;
		try {
			this.joinChannelGroup();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		while (true) {
			try {
				receivedMessage = this.captureData();

				if (receivedMessage == null) {
					printLog(" passing message.");
				} else {
					String messageType = receivedMessage.getHeader().getMessageType();
					messageSenderId = Integer.parseInt(receivedMessage.getHeader().getSenderId());
					if (messageType.equals("PUTCHUNK")) {
						// Messages carrying this peer's own id are ignored, so a peer never stores
						// chunks it sent itself.
						if (messageSenderId != getServerId()) {
							if (father.storeChunk(receivedMessage)) {
								SendSoredMessageProtocol mp = new SendSoredMessageProtocol(this.buildMessage(),
										father);
								mp.start();
							} else {
								printLog(" ERROR: couldn't store chunk");
							}
						}
					}

				}
			} catch (IOException e) {
				printLog(" ERROR: IOException -> " + e.getMessage());
			}
		}
	}
	
	public MessageHeader buildMessage() {
		return buildResponseMessage();
	}

	public MessageHeader buildResponseMessage() {
		// Fields are, in order, type, protocol version, this peer's id, and the file id and chunk
		// number copied from the last PUTCHUNK received.
		String[] headerElements = new String[Constants.STORED_N_ARGS];
		headerElements[0] = "STORED";
		headerElements[1] = father.getProtocolVersion();
		headerElements[2] = Integer.toString(father.getID());
		headerElements[3] = receivedMessage.getHeader().getFileId();
		headerElements[4] = receivedMessage.getHeader().getChunkNumber();

		return new MessageHeader(headerElements);
	}
}
