/*
 * Listens on the control multicast group and hands each message from another peer to the Cloud
 * handler for its type: STORED, GETCHUNK, REMOVED or DELETE. After a handled message the Cloud
 * state is saved to disk; unknown types are logged and skip the save. When a REMOVED message
 * leaves a chunk below its desired degree, the listener rebuilds a PUTCHUNK from the locally
 * stored copy and runs it in a recoverChunkRepDegreeProtocol thread.
 */
package channels;

import java.io.IOException;

import protocols.recoverChunkRepDegreeProtocol;

import service.Chunk;
import service.Cloud;
import service.Constants;

public class ControlChannel extends Channel {

	private Message receivedMessage;

	public ControlChannel(String addr, String p, Cloud servicePeerRef) throws IOException {
		super(addr, p, servicePeerRef.getID(), servicePeerRef);
	}

	public void printLog(String msg) {
		System.out.println("MC " + serverId + msg);
	}

	@Override
	public void run() {
		recoverChunkRepDegreeProtocol rcrdp = null;
		
		printLog(": UP");
		try {
			joinChannelGroup();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		while (true) {

			try {

				receivedMessage = captureData();

				// Null means the datagram failed to parse, and a sender ID equal to this peer's
				// marks its own echo. parseInt can't throw here because MessageHeader already
				// checked that the ID is an integer.
				if (receivedMessage == null || getServerId() == Integer.parseInt(receivedMessage.getHeader().getSenderId())) {
					continue;
				}

				switch (receivedMessage.getHeader().getMessageType()) {

				case "STORED":
					father.intrepertStoredMessage(receivedMessage.getHeader());
					break;

				case "GETCHUNK":
					father.intrepertGetChunkMessage(receivedMessage.getHeader());
					break;
				case "REMOVED":
					// false means this peer backed the file up and its count fell to the desired
					// degree or below.
					if(!father.intrepertRemovedMessage(receivedMessage.getHeader())) {
						printLog(": chunk replication degree disrespected, sending again.");
						
						Message message = buildReplicationRestoreMessage(receivedMessage.getHeader().getFileId(), receivedMessage.getHeader().getChunkNumber());
						
						if(message != null) {
							rcrdp = new recoverChunkRepDegreeProtocol(father, message);
							System.out.println("Calling");
							// start() runs it on its own thread, so this listener keeps receiving
							// the STORED replies that it waits for.
							rcrdp.start();
						} else {
							System.out.println("couldn t create backup protocol thread");
						}
					}
					break;
				case "DELETE":
					father.deleteFile(receivedMessage.getHeader());
					break;

				// PUTCHUNK and CHUNK also land here, since the backup and restore channels handle
				// those.
				default:
					printLog(" ERROR: Invalid message header received -> " + receivedMessage.getHeader().getMessageType());
					continue;
				}
				
				father.saveToDisk();

			} catch (Exception e) {
				// Any exception, including a failed send or save, is printed and the listener goes
				// on with the next message.
				printLog(" ERROR: " + e.getMessage());
				e.printStackTrace();
				continue;
			} 
		}
	}
	
	/**
	 * Returns a PUTCHUNK carrying this peer's ID and the stored chunk's own replication degree and
	 * content. It returns null when the chunk isn't stored here or when the Message constructor
	 * rejects it, for example for a body over MAX_CHUNK_SIZE.
	 */
	private Message buildReplicationRestoreMessage(String fileId, String chunkNo) {
		Message message = null;
		MessageHeader header = null;
		
		String[] headerElements = new String[Constants.PUTCHUNK_N_ARGS];
		
		Chunk toSave = father.getStoredChunk(fileId, chunkNo);
		
		if(toSave == null) {
			return null;
		}
		
		try {
			
			headerElements[0] = "PUTCHUNK";
			headerElements[1] = father.getProtocolVersion();
			headerElements[2] = Integer.toString(father.getID());
			headerElements[3] = fileId;
			headerElements[4] = chunkNo;
			headerElements[5] = Integer.toString(toSave.getReplicationDegree());
			
			header = new MessageHeader(headerElements.clone());
			message = new Message(header, toSave.getChunkContent());
		} catch (IllegalArgumentException e) {
			System.out.println("Error creating backup protocol -> " + e.getMessage());
			return null;
		}
		
		return message;

	}
	
}
