/*
 * Listens on the backup multicast group, with messages parsed by Channel.captureData, and stores
 * each PUTCHUNK chunk sent by another peer through the Cloud. After a successful store it starts a
 * SendSoredMessageProtocol thread carrying a STORED header for the same file and chunk. It then
 * saves the Cloud's state to disk.
 */
package channels;

import java.io.IOException;

import protocols.SendSoredMessageProtocol;

import service.Cloud;
import service.Constants;

public class BackupChannel extends Channel {

	/**
	 * Holds the last message received. buildResponseMessage reads it, so the reply header must be
	 * built before the next captureData overwrites it.
	 */
	private Message receivedMessage;

	public BackupChannel(String addr, String portString, Cloud cloud) throws IOException {
		super(addr, portString, cloud.getID(), cloud);
	}

	public void printLog(String msg) {
		System.out.println("MDB " + serverId + msg);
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
				
				if(receivedMessage == null) {
					printLog(" passing message.");
					continue;
				}
				
				String messageType = receivedMessage.getHeader().getMessageType();
				messageSenderId = Integer.parseInt(receivedMessage.getHeader().getSenderId());

				// Other message types and this peer's own PUTCHUNK echoes are dropped, so a peer
				// never stores a chunk it sent itself.
				if (!messageType.equals("PUTCHUNK") || messageSenderId == getServerId()) {
					continue;
				}

				if (father.storeChunk(receivedMessage)) {
					SendSoredMessageProtocol mp = new SendSoredMessageProtocol(buildMessage(), father);
					mp.start();
					father.saveToDisk();
				} else {
					printLog(" ERROR: couldn't store chunk");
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
		String[] headerElements = new String[Constants.STORED_N_ARGS];
		
		headerElements[0] = "STORED";
		headerElements[1] = father.getProtocolVersion();
		headerElements[2] = Integer.toString(father.getID());
		headerElements[3] = receivedMessage.getHeader().getFileId();
		headerElements[4] = receivedMessage.getHeader().getChunkNumber();
		return new MessageHeader(headerElements);
	}

}
