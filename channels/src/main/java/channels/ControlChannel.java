/*
 * Reads control messages in an endless loop and routes STORED, DELETE, GETCHUNK and REMOVED
 * headers to the matching Cloud method, dropping null messages and those carrying this peer's own
 * id. When handling a REMOVED message returns false, it rebuilds a PUTCHUNK from the locally
 * stored copy of that chunk and starts a recoverChunkRepDegreeProtocol thread to send it again.
 * Message types not in the switch are ignored.
 */
package channels;

import java.io.IOException;

import protocols.recoverChunkRepDegreeProtocol;

import service.Chunk;
import service.Cloud;
import service.Constants;

public class ControlChannel extends Channel {
	
	private Message receivedMessage;

	public ControlChannel(String addr, String port, Cloud servicePeerRef) throws IOException {
		super(addr, port, servicePeerRef.getID(), servicePeerRef);

	}

	public void printLog(String msg) {
		System.out.println("MC " + serverId + msg);
	}

	@Override
	public void run() {
		recoverChunkRepDegreeProtocol rcrdp = null;
		printLog(": UP");
		try {
			this.joinChannelGroup();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		while(true) {
			try {
				receivedMessage = this.captureData();
				
				// A sender id that is not a number makes parseInt throw here, and the message is
				// handled by the general catch below.
				if (receivedMessage == null || getServerId() == Integer.parseInt(receivedMessage.getHeader().getSenderId())) 
					continue;
				
				switch(receivedMessage.getHeader().getMessageType())
				{
					case "STORED":
						father.intrepertStoredMessage(receivedMessage.getHeader());
						break;
					case "DELETE":
						father.deleteFile(receivedMessage.getHeader());
						break;
					case "GETCHUNK":
						father.intrepertGetChunkMessage(receivedMessage.getHeader());
						break;
					case "REMOVED":
						// false means this peer backed the file up and its count fell to the desired
						// degree or below.
						if (!father.intrepertRemovedMessage(receivedMessage.getHeader())) {
							printLog(": chunk replication degree disrespected, sending again.");
							Message m = buildReplicationRestoreMessage(receivedMessage.getHeader().getFileId(), receivedMessage.getHeader().getChunkNumber());
							if(m != null) {
								rcrdp = new recoverChunkRepDegreeProtocol(father, m);
								System.out.println("Calling");
								// start() runs it on its own thread, so this loop keeps reading the
								// STORED replies that it waits for.
								rcrdp.start();
							}
							else
								System.out.println("couldn t create backup protocol thread");
						}
						break;
				}

			} catch (Exception e) {
				printLog(" ERROR: " + e.getMessage());
				e.printStackTrace();
				// Any exception is printed and the loop goes on with the next message.
				continue;
			}

		}
	
		
	}

	/**
	 * Builds a PUTCHUNK message from this peer's stored copy of the chunk. The header fields are
	 * type, protocol version, own id, file id, chunk number and the chunk's replication degree,
	 * and the chunk content is the body. Returns null when no chunk is stored for that file and
	 * number, or when building the header or message throws IllegalArgumentException.
	 */
	private Message buildReplicationRestoreMessage(String fileId, String chunkNo) {
		Message m = null;
		MessageHeader h = null;
		String[] headerElements = new String[Constants.PUTCHUNK_N_ARGS];
		
		Chunk toSave = father.getStoredChunk(fileId, chunkNo);
		if(toSave == null) return null;
		
		try {
			headerElements[0] = "PUTCHUNK";
			headerElements[1] = father.getProtocolVersion();
			headerElements[2] = Integer.toString(father.getID());
			headerElements[3] = fileId;
			headerElements[4] = chunkNo;
			headerElements[5] = Integer.toString(toSave.getReplicationDegree());

			h = new MessageHeader(headerElements.clone());

			m = new Message(h, toSave.getChunkContent());
		}
		catch(IllegalArgumentException e) {
			System.out.println("Error creating backup protocol -> " + e.getMessage());
			return null;
		}
		
		return m;
	}
	

}
