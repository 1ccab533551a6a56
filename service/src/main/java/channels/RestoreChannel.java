/*
 * Listens on the restore multicast group for CHUNK messages from other peers whose file and chunk
 * the Cloud reports as registered, and hands each one to storeRestoreChunk. On success it starts a
 * SendSoredMessageProtocol thread with a CHUNK header carrying this peer's ID and the same file
 * and chunk. The Cloud is saved to disk whether or not the store worked.
 */
package channels;

import java.io.IOException;

import protocols.SendSoredMessageProtocol;

import service.Cloud;
import service.Constants;

public class RestoreChannel extends Channel {

	private Message receivedMessage;

	public RestoreChannel(String addr, String portString, Cloud cloud) throws IOException {
		super(addr, portString, cloud.getID(), cloud);
	}

	public void printLog(String msg) {
		System.out.println("MDR " + serverId + msg);
	}

	@Override
	public void run() {

		printLog(": UP");
		int messageSenderId = -1;
		try {
			joinChannelGroup();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		while (true) {

			try {

				receivedMessage = captureData();

				if (receivedMessage == null) {
					printLog(" passing message.");
					continue;
				}

				String messageType = receivedMessage.getHeader().getMessageType();
				messageSenderId = Integer.parseInt(receivedMessage.getHeader().getSenderId());

				// Chunks for files this peer didn't register, and its own CHUNK echoes, are
				// dropped before any store.
				if (!messageType.equals("CHUNK") || messageSenderId == getServerId() || !father.isFileChunkRegistered(
						receivedMessage.getHeader().getFileId(), receivedMessage.getHeader().getChunkNumber())) {
					continue;
				}

				if (father.storeRestoreChunk(receivedMessage)) {
					SendSoredMessageProtocol mp = new SendSoredMessageProtocol(buildMessage(), father);
					mp.start();
				} else {
					printLog(" ERROR: couldn't store chunk");
				}

				father.saveToDisk();

			} catch (IOException e) {
				printLog(" ERROR: IOException -> " + e.getMessage());
			}
		}
	}

	public MessageHeader buildMessage() {
		return buildResponseMessage();
	}

	/**
	 * Reads receivedMessage, so it must run before the next captureData replaces it.
	 */
	public MessageHeader buildResponseMessage() {
		String[] headerElements = new String[Constants.CHUNK_N_ARGS];

		headerElements[0] = "CHUNK";
		headerElements[1] = father.getProtocolVersion();
		headerElements[2] = Integer.toString(father.getID());
		headerElements[3] = receivedMessage.getHeader().getFileId();
		headerElements[4] = receivedMessage.getHeader().getChunkNumber();
		return new MessageHeader(headerElements);
	}

}
