/*
 * Listens for CHUNK messages from other peers and stores the body only when the Cloud reports that
 * file and chunk number as registered. It then builds a CHUNK header from the received fields and
 * starts a SendSoredMessageProtocol thread with it. The header is read from the receivedMessage
 * field, so buildMessage must run before the next captureData call overwrites that field.
 */
package channels;

import java.io.IOException;

import protocols.SendSoredMessageProtocol;

import service.Cloud;
import service.Constants;

public class RestoreChannel extends Channel {

	private Message receivedMessage;

	public RestoreChannel(String addr, String port, Cloud cloud) throws IOException {
		super(addr, port, cloud.getID(), cloud);
	}

	public void printLog(String msg) {
		System.out.println("MDR " + serverId + msg);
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
					if (messageType.equals("CHUNK")) {
						if (messageSenderId != getServerId()) {
							// Chunks whose file and number are not registered with the Cloud are
							// dropped silently, with no log line.
							if (father.isFileChunkRegistered(receivedMessage.getHeader().getFileId(), 
									receivedMessage.getHeader().getChunkNumber())) {
								if (father.storeRestoreChunk(receivedMessage)) {
									SendSoredMessageProtocol mp = new SendSoredMessageProtocol(this.buildMessage(),
											father);
									mp.start();
								} else {
									printLog(" ERROR: couldn't store chunk");
								}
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
		// Fields are type, protocol version, this peer's id, and the file id and chunk number
		// copied from the received message. No body is attached.
		String[] headerElements = new String[Constants.CHUNK_N_ARGS];
		headerElements[0] = "CHUNK";
		headerElements[1] = father.getProtocolVersion();
		headerElements[2] = Integer.toString(father.getID());
		headerElements[3] = receivedMessage.getHeader().getFileId();
		headerElements[4] = receivedMessage.getHeader().getChunkNumber();

		return new MessageHeader(headerElements);
	}

}
