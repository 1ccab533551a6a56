/*
 * Keeps one peer's state for a chunked backup service: chunks it holds for other peers, files it
 * registered itself with their chunk counts, the peers that confirmed each chunk, and chunks
 * gathered while restoring. Every per-chunk map uses the key fileId + ':' + chunkNumber, so a
 * lookup matches only when both parts are spelled the same way. Incoming messages change this
 * state through storeChunk, intrepertStoredMessage, intrepertRemovedMessage, deleteFile and
 * storeRestoreChunk, and spaceRemaining is a byte budget that each store, delete and eviction
 * adjusts. Chunk bytes live under a per-peer backup directory and rebuilt files under a restored
 * directory, while saveToDisk and loadFromDisk persist the maps one file each. The channel fields
 * stay null until the create methods run, so those calls must come before activateChannels or any
 * send.
 */
package service;

import channels.BackupChannel;
import channels.ControlChannel;
import channels.Message;
import channels.MessageHeader;
import channels.RestoreChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import protocols.SendChunkMessageProtocol;

public class Cloud implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Chunks this peer holds on behalf of others. addChunk inserts into it, deleteFile and
	 * freeUpSpace remove from it, and the byte total of its values is what getChunkSpace reports
	 * as used space.
	 */
	private ConcurrentHashMap <String, Chunk>storedChunks;// fileid:chunknr
	/**
	 * Files registered through registerNumberOfFileChunks. A file id present here switches
	 * intrepertStoredMessage and intrepertRemovedMessage to counting confirmations for that file's
	 * chunks.
	 */
	private ConcurrentHashMap <String, Integer> numberOfFileChunks = new ConcurrentHashMap<>(); //fileid, number of chunks
	/**
	 * For each chunk, the set of peer ids that reported storing it. Because it is a set, a
	 * repeated STORED from the same sender is counted once.
	 */
	private ConcurrentHashMap <String, HashSet<Integer>> colaborativePeers; // fileid:chunknr,ids
	/**
	 * Confirmation count per chunk of a registered file. insertAwaitingStoreFile starts it at 0,
	 * and it moves only when the matching set in colaborativePeers actually gains or loses a
	 * sender.
	 */
	private ConcurrentHashMap <String, Integer> numberOfChunksConfirmations; // fileid:chunknr, number of confirmations
	
	private ConcurrentHashMap<String, Integer> chunksToRestore; //path name, number of chunks
	private ConcurrentHashMap <String,Chunk> recoveredChunks; // fileid:chunknr

	/**
	 * Keys of chunks requested during a restore. registerFileChunkToRestore checks contains before
	 * adding, so each key appears at most once; both that check and isFileChunkRegistered scan the
	 * whole queue.
	 */
	private ConcurrentLinkedQueue<String> numberOfFileChunksToBeRestored;
	private ArrayList<FileChunker> data;
	private int serverID;
	private String protocol_version;
	public  ControlChannel controlRoom;
	public  BackupChannel backupCh;
	public	RestoreChannel restoreCh;
	/**
	 * The byte budget for new chunks. The default 1024*1024*1024 is 1073741824, which still fits
	 * in an int before it is widened to long. It can go negative after setAvailableSpace, and then
	 * storeChunk refuses every chunk.
	 */
	long spaceRemaining;
	
	/**
	 * The id is parsed with Integer.parseInt, so non-numeric text throws NumberFormatException. No
	 * channels are created here.
	 */
	public Cloud(String id, String version) {
		storedChunks = new ConcurrentHashMap<String,Chunk>();
		colaborativePeers = 	   new ConcurrentHashMap<String,HashSet<Integer>>();
		numberOfChunksConfirmations = new ConcurrentHashMap<String,Integer>();
		data = 				   new ArrayList<FileChunker>();
		numberOfFileChunksToBeRestored = new  ConcurrentLinkedQueue<String>();
		recoveredChunks =    new ConcurrentHashMap<>();
		spaceRemaining = 1024*1024*1024; // peers have 1 GB as a default
		this.serverID = Integer.parseInt(id);
		this.protocol_version = version;
}
	/**
	 * Both send methods lock this Cloud, so a send waits until any other synchronized method, such
	 * as storeChunk or saveToDisk, has finished.
	 */
	public synchronized boolean sendBackupMessage(Message m) {
		return backupCh.sendMessage(m);
	}
	public synchronized boolean sendRestoreMessage(Message m) {
		return restoreCh.sendMessage(m);
	}
	 /**
	  * Builds a separate Cloud that shares no maps or channels with this one.
	  */
	 public Cloud getPeerTools(String id, String version) {
		 return new Cloud(id,version);
	 }
	 /**
	  * Gives -1 when insertAwaitingStoreFile was never called for this chunk, so callers can tell
	  * "not tracked" from a count of 0.
	  */
	 public int getChunkCurrentRepDegree(String fileId, String chunkNo) {
		 String key = fileId + ':' + chunkNo;
		 if(numberOfChunksConfirmations.containsKey(key))
			 return numberOfChunksConfirmations.get(key);
		 else
			 return -1;
	 }
	/**
	 * Inserting each byte at index 0 pushes the earlier bytes right, so {1,2,3} becomes the list
	 * [3,2,1] and is then copied back into a byte array in that order.
	 */
	public byte[] reverseList(byte[] a) {
		ArrayList<Byte> aux = new ArrayList<Byte>(a.length);
		for(byte b: a) {
			aux.add(0,b);
		}
		byte[] toReturn = new byte[a.length];
		int i = 0;
		for(byte b: aux) {
			toReturn[i] = b;
			i++;
		}
		return toReturn;
	}
	/**
	 * Writes chunks 0 through maxchunks-1 in ascending order into restored/fileName. Afterwards it
	 * empties recoveredChunks completely, which drops recovered chunks of every file, not only
	 * this one.
	 */
	public boolean buildFile(String file_id,int maxchunks, String fileName) throws IOException {
		String restore_path = "../"+"Project 1 -- Distributed Backup Service"+"/peers/peer"+serverID+ "/restored/";
		int total = 0;
		checkOrCreateDirectory(restore_path);
		File restoredFile = new File(restore_path+fileName);
		// createNewFile does nothing if the file already exists. The FileOutputStream that follows
		// truncates it, so an earlier restore of the same name is overwritten.
		restoredFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(restoredFile);
		int i=0;
		while(i<maxchunks) {
			String key = file_id + ':' + Integer.toString(i);
			if(recoveredChunks.containsKey(key)) {
				Chunk aux = recoveredChunks.get(key);
				if(aux != null) {
					// Each chunk's bytes are written as they were received. Chunk numbers run from 0
					// to maxchunks-1, and a number missing from recoveredChunks is skipped without
					// leaving a gap in the output.
					fos.write(aux.getChunkContent());
					total += aux.getChunkContent().length;
				}else
					System.out.println("NULL chunk file might be corrupted");
				
			}
			i++;
		}
		try {
			fos.close();
		}catch(IOException e) {
			recoveredChunks.clear();
			System.out.println(e.getMessage());
		}
		// This runs whether or not close failed, so a second restore always starts from an empty
		// recoveredChunks.
		recoveredChunks.clear();
		System.out.println("Restored file " + fileName + " with " + total + " bytes.");
		// True once the file is written; a failed write throws.
		return true;
	}
	/**
	 * Returns the live list, so changes made by the caller are visible to this Cloud.
	 */
	public ArrayList<FileChunker> getData() {
		return data;
	}
	public ConcurrentHashMap<String, Integer> getChunksToRestore() {
		return chunksToRestore;
	}
	void addFile(FileChunker fc) {
		data.add(fc);
	}
	public Chunk addChunk(Chunk c) {
		// A char ':' appended to a String, as other methods here do, gives the same text as ":",
		// so all the keys line up.
		String key = c.getFileId() + ":" + c.getChunkNumber();
		// Returns the chunk that was held under the same key, or null.
		return storedChunks.put(key, c);
	}
	/**
	 * Deletes each entry of the file's backup directory and then the directory itself.
	 * storedChunks and spaceRemaining are left as they were.
	 */
	public void deleteChunks(FileChunker fc, ArrayList<FileChunker> data) {
		String file_id = fc.getFileID();
		String path = "../"+"Project 1 -- Distributed Backup Service"+"/peers/peer"+this.serverID+"/backup/"+file_id+'/';
		File f = new File(path);
		String[] entries = f.list();
		for(String s: entries){
		    File currentFile = new File(f.getPath(),s);
		    currentFile.delete();
		}
		f.delete();
	}
	/**
	 * A header field that does not parse as an integer makes the Chunk constructor call fail, and
	 * false is returned. Otherwise the chunk is kept only if no copy is recovered yet.
	 */
	public boolean storeRestoreChunk(Message m){
		Chunk toStore;
		try {
			toStore = new Chunk(Integer.parseInt(m.getHeader().getChunkNumber()),m.getChunkContent(),m.getHeader().getFileId(),Integer.parseInt(m.getHeader().getDegree()));
		}catch(Exception e) {
			System.out.println("Error in chunk: " + e.getMessage());
			return false;
		}
		addToRecoveredChunks(toStore);
		return true;
	}
	/**
	 * Order matters: the header is parsed, the space is checked, the path is checked, the
	 * directory is created, the bytes are written, and only then is the chunk recorded. A failure
	 * at any step returns false and leaves storedChunks and spaceRemaining unchanged.
	 */
	public synchronized boolean storeChunk(Message m) {
		Chunk toStore;
		String dirName = "";
		FileOutputStream out;
		File dir = null;
		try {
			toStore = new Chunk(Integer.parseInt(m.getHeader().getChunkNumber()),m.getChunkContent(),m.getHeader().getFileId(),Integer.parseInt(m.getHeader().getDegree()));
		}catch(Exception e) {
			System.out.println("Error in chunk: " + e.getMessage());
			return false;
		}
		// The check compares the full new length with the budget, even when an older copy would be
		// replaced. With 100 bytes left, a 64000-byte chunk is refused.
		if(toStore.getChunkContent().length > spaceRemaining) {
			System.out.println("There is no available space");
			return false;
		}
		//criar na directoria
		String path = "../"+"Project 1 -- Distributed Backup Service"+"/peers/peer"+this.serverID+"/backup/"+toStore.getFileId()+"/";
		// The chunk number goes through parseInt, so a header number "007" is stored as file chk7.
		String filename = getFileName(Integer.parseInt(toStore.getChunkNumber()));
		// A file id holding ".." segments can resolve to a path outside this peer's backup
		// directory. Such a message is refused before anything touches the disk.
		if(!isInsideBackupDir(path + filename)) {
			System.out.println("Invalid file id: " + toStore.getFileId());
			return false;
		}
		// mkdirs returning false ends the store with false. Nothing has been written at that
		// point.
		if(!doesDirExists(path)) {
			dirName = path;
			dir = new File(dirName);
			if(!dir.mkdirs()) {
				return false;
			}
		}

		try {
			dir = new File(path + filename);
			// An existing chunk file is truncated and rewritten by the stream opened next.
			dir.createNewFile();
			out = new FileOutputStream(dir);
			try {
				out.write(toStore.getChunkContent());
			} finally {
				out.close();
			}
			// The chunk is recorded only once written. A chunk already held is replaced and charged
			// only for the bytes that its new copy adds.
			Chunk held = addChunk(toStore);
			// For example, if a 1000-byte copy is replaced by 1200 bytes, the budget drops by 200;
			// a first copy of 1200 bytes drops it by the full 1200.
			spaceRemaining -= toStore.getChunkSize() - (held == null ? 0 : held.getChunkSize());
			return true;
		} catch (IOException e) {
			System.out.println("Error writing file to disk: " + e.getMessage());
		}
		return false;
	}
	public boolean checkIfChunkWasRestored(String fileid, String chunknr) {
		return recoveredChunks.containsKey(fileid + ':' + chunknr);
	}
	/**
	 * The first copy received wins, and later duplicates for the same key are ignored.
	 */
	public void addToRecoveredChunks(Chunk c) {
		String key = c.getFileId() + ":" + c.getChunkNumber();
		if(!recoveredChunks.containsKey(key))
			recoveredChunks.put(key, c);
	}
	public void registerFileChunkToRestore(String file_id, String chunknr) {
		if(!numberOfFileChunksToBeRestored.contains(file_id+':'+chunknr))
					numberOfFileChunksToBeRestored.add(file_id + ':'+chunknr);
	}
	public boolean isFileChunkRegistered(String fileId,String chunknr) {
		return numberOfFileChunksToBeRestored.contains(fileId + ':' + chunknr);
	}
	/**
	 * Writes every chunk of a locally split file under its backup directory. Files are named chk1,
	 * chk2 and so on from the list index plus one, while storeChunk names a chunk file after its
	 * chunk number, so chunk 0 there becomes chk0.
	 */
	public void createDirectoryFile(FileChunker fc) throws IOException {
		String filename;
		String file_id = fc.getFileID();
		String path = "../"+"Project 1 -- Distributed Backup Service"+"/peers/peer"+this.serverID+"/backup/"+file_id+'/';
		// Writing continues even when the result is -1. checkOrCreateDirectory returns -1 only on
		// a SecurityException.
		int result = checkOrCreateDirectory(path);
		if(result == -1) {
			System.out.println("Couldn't create peer backup chunks dir for that file!");
		}
		for(int i=0;i<fc.getChunks().size();i++) {
			filename = "chk" + Integer.toString(i+1);
			File dir = new File(path + filename);
			dir.createNewFile();
			try(FileOutputStream out = new FileOutputStream(dir)){
				out.write(fc.getChunks().get(i).getChunkContent());
			}
		}
	}
	private static String getFileName(int chunkNumber){
		return "chk" + Integer.toString(chunkNumber);
	}
	private static boolean doesDirExists(String path) {
		File f =  new File(path);
		return f.exists();
	}
	/**
	 * normalize folds ".." segments before the prefix test, so backup/x/../../y fails the test. A
	 * path equal to the backup root itself is refused, so deleteFile can never remove the root,
	 * and text that the platform cannot parse as a path gives false.
	 */
	private boolean isInsideBackupDir(String path) {
		try {
			Path base = Paths.get("../"+"Project 1 -- Distributed Backup Service"+"/peers/peer"+this.serverID+"/backup/").toAbsolutePath().normalize();
			Path target = Paths.get(path).toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	public boolean checkIfPeerStoredFile(String fileId) {
		return numberOfFileChunks.containsKey(fileId);
	}
	/**
	 * Returns 2 when the path already exists, and 1 after calling mkdirs even if mkdirs created
	 * nothing. It returns -1 only when mkdirs throws SecurityException.
	 */
	public static int checkOrCreateDirectory(String dirName) {
		File f = new File(dirName);
		int result = -1;
	    if (!f.exists()) {
	      try {
	        f.mkdirs();
	        result = 1;
	      } catch (SecurityException se) {
	        se.printStackTrace();
	        result = -1;
	      }
	    } else if (f.exists()) {
	      result = 2;
	    } else {
	      result = -1;
	    }
	    return result;
	}
	/**
	 * Each channel receives this Cloud, so the messages it handles come back into the methods of
	 * this class.
	 */
	public void createControlRoom(String ip,String port) throws IOException {
		this.controlRoom = new ControlChannel(ip,port,this);
	}
	public void createBackupChannel(String ip,String port) throws IOException {
		this.backupCh = new BackupChannel(ip,port, this);
	}
	public void createRestoreChannel(String ip,String port)  throws IOException {
		this.restoreCh = new RestoreChannel(ip,port, this);
	}
	/**
	 * Assumes all three create methods have run; otherwise a channel field is still null here.
	 */
	public void activateChannels() {
		controlRoom.start();
		backupCh.start();
		restoreCh.start();

	}
	public int getID() {
		return this.serverID;
	}
	/**
	 * Records a chunk without writing any bytes. The budget is charged only for a key not seen
	 * before, and true is returned even for a duplicate.
	 */
	public boolean storeChunk(Chunk c) {
		if(!this.storedChunks.containsKey(c.getFileId() + ":" + c.getChunkNumber())) {
			addChunk(c);
			spaceRemaining-= c.getChunkSize();
		}
		return true;
	}
	public String getProtocolVersion() {
		return this.protocol_version;
	}
	public ConcurrentHashMap<String, Chunk> getStoredChunks(){
		return this.storedChunks;
	}
	/**
	 * Once a file is registered, intrepertStoredMessage and intrepertRemovedMessage treat this
	 * peer as the one counting confirmations for it.
	 */
	public synchronized void registerNumberOfFileChunks(String fileID, Integer NFileChunks) {
		System.out.println(fileID + " registered.");
		numberOfFileChunks.put(fileID, NFileChunks);
	}
	/**
	 * Resets both the sender set and the count for the chunk to empty and 0. Calling it again for
	 * the same chunk discards the confirmations gathered before. Files that were never registered
	 * are rejected.
	 */
	public synchronized boolean insertAwaitingStoreFile(MessageHeader h) {
		String key = h.getFileId() + ':' + h.getChunkNumber();
		if(numberOfFileChunks.containsKey(h.getFileId())) {	
			colaborativePeers.put(key, new HashSet<Integer>());
			numberOfChunksConfirmations.put(key,0);
			return true;
		}else {
			System.out.println("Cloud hasn't got " + h.getFileId() + " registered.");
			return false;
		}
	}
	/**
	 * Needs insertAwaitingStoreFile to have run for the chunk, because the count is unboxed from
	 * the map. For example, a desired degree of 3 with 2 confirmations gives false, and 3 or more
	 * gives true.
	 */
	public boolean wasTheRepDegreeMatched(Chunk c) {
		if(c.getReplicationDegree() <= numberOfChunksConfirmations.get(c.getFileId() + ':' + c.getChunkNumber()))
			return true;
		else
			return false;
	}
	/**
	 * For a registered file, only a sender not yet in the set raises the count, and the set must
	 * already exist from insertAwaitingStoreFile. For a chunk held locally, the set is seeded with
	 * this peer's own id, so if peers 5 and 7 report storing it, the set is {own, 5, 7} and the
	 * chunk's actual degree becomes 3. Returns false when neither case applies.
	 */
	public synchronized boolean intrepertStoredMessage(MessageHeader h) {
		String key = h.getFileId() + ':' + h.getChunkNumber();
		if(numberOfFileChunks.containsKey(h.getFileId())) {
			if(colaborativePeers.get(key).add(Integer.parseInt(h.getSenderId())))
				numberOfChunksConfirmations.put(h.getFileId() + ":" + h.getChunkNumber(),numberOfChunksConfirmations.get(h.getFileId() + ":" + h.getChunkNumber())+1);
			return true;
		}
		else if(this.storedChunks.containsKey(key)){
			if(!(this.colaborativePeers.containsKey(key))) {
				this.colaborativePeers.put(key, new HashSet<Integer>());
				this.colaborativePeers.get(key).add(this.getID());
			}
			this.colaborativePeers.get(key).add(Integer.parseInt(h.getSenderId()));
			this.storedChunks.get(key).setActualReplicationDegree(this.colaborativePeers.get(key).size());
			return true;
		}
		return false;
	}
	/**
	 * Removes the file's backup directory from disk and then every storedChunks entry for that
	 * file id, returning each chunk's bytes to the budget. If the directory cannot be deleted,
	 * false is returned before the map is touched. Otherwise it returns true even when nothing was
	 * found.
	 */
	public synchronized boolean deleteFile(MessageHeader h) {
		boolean somethingDeleted = false;
		String fileId = h.getFileId();
		String path = "../"+"Project 1 -- Distributed Backup Service"+"/peers/peer"+this.serverID+"/backup/"+fileId+"/";
		if(!isInsideBackupDir(path)) {
			System.out.println("Invalid file id: " + fileId);
			return false;
		}
		File dir = new File(path);
	    if(dir.isDirectory()) {
	        for(File f: dir.listFiles()) {
	            f.delete();
	            somethingDeleted = true;
	        }
	        if(!dir.delete()) {
	        	System.out.println("Couldn't erase " + h.getFileId() + " from file system");
	        	return false;
	        }
	    }
		// Removing entries while iterating over a ConcurrentHashMap key set is permitted, because
		// its iterator is weakly consistent and does not throw.
		for(String key: storedChunks.keySet()) {
			Chunk c = storedChunks.get(key);
			if(c.getFileId().equals(fileId)) {
				storedChunks.remove(key);
				spaceRemaining += c.getChunkSize();
				somethingDeleted = true;
			}
		}
		if(somethingDeleted)
			System.out.println(h.getFileId() + " erased from file system.");
		return true;
	}
	/**
	 * A live view: files registered later also appear in it.
	 */
	public ConcurrentHashMap.KeySetView<String, Integer> getBackedUpFileNames(){
		return this.numberOfFileChunks.keySet();
	}
	/**
	 * Only chunk 0 is consulted, so null is returned when this peer does not hold chunk 0, even if
	 * it holds other chunks of the file.
	 */
	public String getPathNameFromFileId(String fileId) {
		if(this.storedChunks.containsKey(fileId + ":" + "0")) {
			return this.storedChunks.get(fileId + ":" + "0").getFilePathName();
		}
		else return null;

	}
	/**
	 * Like getPathNameFromFileId, this reads only chunk 0, and -1 means chunk 0 is not held.
	 */
	public int getBackedUpChunkNecessaryRepDegree(String fileId) {
		if(this.storedChunks.containsKey(fileId + ":" + "0")) {
			return this.storedChunks.get(fileId + ":" + "0").getReplicationDegree();
		}
		else return -1;

	}
	/**
	 * The number of distinct senders seen for the chunk, or 0 when no set exists for it.
	 */
	public int getBackepUpChunkPerceivedRepDegree(String fileId, int i) {
		if(this.colaborativePeers.containsKey(fileId + ":" + Integer.toString(i))) {
			return this.colaborativePeers.get(fileId + ":" + Integer.toString(i)).size();
		}
		else return 0;
	}
	public long getAvailableSpace() {
		return this.spaceRemaining;
	}
	public  int getNumberOfStoredChunks() {
		return this.storedChunks.size();
	}
	public long getChunkSpace() {
		long total = 0;
		for(String key: this.storedChunks.keySet()) {
			Chunk	c = this.storedChunks.get(key);
			total += c.getChunkSize();
		}
		return total;
	}
	/**
	 * The sum of the bytes left and the bytes used, which is the capacity that setAvailableSpace
	 * last established.
	 */
	public long getTotalSpace() {
		return this.spaceRemaining + this.getChunkSpace();
	}
	/**
	 * Treats s as the total capacity. With s = 1000 and 1500 bytes already used, spaceRemaining
	 * becomes -500.
	 */
	public synchronized void setAvailableSpace(long s) {
		this.spaceRemaining  = s-this.getChunkSpace();
	}
	/**
	 * The header fields go in this fixed order: message type, protocol version, sender id, file id
	 * and chunk number. Constants.REMOVED_N_ARGS must therefore be at least 5.
	 */
	public void sendRemovedMessage(String fileId, String chunkNumber) {
		String[] headerElements = new String[Constants.REMOVED_N_ARGS];
		headerElements[0] = "REMOVED";
		headerElements[1] = this.getProtocolVersion();
		headerElements[2] = Integer.toString(this.getID());
		headerElements[3] = fileId;
		headerElements[4] = chunkNumber;
		MessageHeader h = new MessageHeader(headerElements);
		this.controlRoom.sendHeader(h);
	}
	public void sendHeader(MessageHeader mh) {
		this.controlRoom.sendHeader(mh);
	}
	/**
	 * Evicts chunks in the map's iteration order until the used bytes are at most desiredSpace.
	 * Each evicted chunk's file is deleted, a REMOVED message is sent, and the entry is removed. A
	 * chunk whose file cannot be deleted stays and keeps counting as used. For example, with three
	 * 1000-byte chunks and desiredSpace 1500, two are evicted, and setAvailableSpace then leaves
	 * 1500 - 1000 = 500.
	 */
	public synchronized boolean freeUpSpace(long desiredSpace) {
		for(String key: this.storedChunks.keySet()) {
			Chunk c = this.storedChunks.get(key);
			if(this.getChunkSpace() <= desiredSpace)
				break;
			String fileId = c.getFileId();
			String chunkNo = c.getChunkNumber();
			String path = "../"+"Project 1 -- Distributed Backup Service"+"/peers/peer"+this.serverID+"/backup/"+fileId+"/chk" + chunkNo;
			File file = new File(path);
			if(isInsideBackupDir(path) && file.delete()) {
				sendRemovedMessage(fileId,chunkNo);
				this.storedChunks.remove(key);
			}
		}
		setAvailableSpace(desiredSpace);
		return true;
	}
	public boolean intrepertRemovedMessage(MessageHeader h) {
		String fileId = h.getFileId();
		String chunkNo = h.getChunkNumber();
		String senderId = h.getSenderId();
		String key = fileId + ":" + chunkNo;
		if(this.checkIfPeerStoredFile(fileId)) {
			// Only a peer that registered the file reacts. The count drops by one only for a sender
			// whose STORED was counted, and only once.
			if(this.numberOfChunksConfirmations.containsKey(key) && this.colaborativePeers.containsKey(key) && this.colaborativePeers.get(key).contains(Integer.parseInt(senderId))) {
				this.numberOfChunksConfirmations.put(key, this.numberOfChunksConfirmations.get(key)-1);
			}
			if(this.colaborativePeers.containsKey(key)) {
				this.colaborativePeers.get(key).remove(Integer.parseInt(senderId));
			}
			// For a chunk this peer also holds, true means the confirmations still exceed the
			// desired degree, and false means they are at or below it. For example, a desired
			// degree of 2 with 2 remaining confirmations gives false. In every other case the
			// result is true.
			if(this.storedChunks.containsKey(key)) {
				if(this.storedChunks.get(key).getReplicationDegree() < this.numberOfChunksConfirmations.get(key)) {
					return true;
					
				}else
					return false;
			}
		}
		return true;
	}
	/**
	 * -1 means the file was never registered through registerNumberOfFileChunks.
	 */
	public int getNumberOfChunks(String file_id) {
		if(this.numberOfFileChunks.containsKey(file_id))
			return this.numberOfFileChunks.get(file_id);
		else
			return -1;
	}
	public Chunk getStoredChunk(String fileId, String chunkNo) {
		if(this.storedChunks.containsKey(fileId + ":" + chunkNo)) {
			return this.storedChunks.get(fileId + ":" + chunkNo);
		}else {
			return null;
		}
	}
	/**
	 * The protocol's run is called directly, so the chunk is sent on the calling thread before
	 * this method returns.
	 */
	public void intrepertGetChunkMessage(MessageHeader header) {
		String key = header.getFileId() + ":" + header.getChunkNumber();
		if(this.storedChunks.containsKey(key)) {
			System.out.println("Going to send chunk no " + header.getChunkNumber());
			Chunk toSend = this.storedChunks.get(key);
			SendChunkMessageProtocol p = new SendChunkMessageProtocol(toSend, this);
			p.run();
		}else {
			System.out.println("I dont have that chunk");
		}
	}
	//ler de varios ficheiros
	public void loadFromDisk() throws IOException, Exception {
		// Reads the seven map files from this peer's database directory. Each file is optional,
		// and a missing file leaves the value already in the field. A loaded map replaces the
		// field wholesale rather than merging into it.
		String path = "../"+"Project 1 -- Distributed Backup Service"+"/database/"+"peer"+this.serverID+'/';
		String path1 = path+ "storedChunks.ser";
		Path p = Paths.get(path1);
	    if (Files.exists(p)) {
	    	FileInputStream fis = new FileInputStream(path1);
	    	ObjectInputStream ois = new ObjectInputStream(fis);
	    	setStoredChunks((ConcurrentHashMap) ois.readObject());
	    	fis.close();
	    	ois.close();
		}
	    String path2 = path+ "numberOfFileChunks.ser";
		Path p2 = Paths.get(path2);
	    if (Files.exists(p2)) {
	    	FileInputStream fis2 = new FileInputStream(path2);
	    	ObjectInputStream ois2 = new ObjectInputStream(fis2);
	    	setNumberOfFileChunks((ConcurrentHashMap) ois2.readObject());
	    	fis2.close();
	    	ois2.close();
	    }
	    String path3 = path+ "colaborativePeers.ser";
		Path p3 = Paths.get(path3);
	    if (Files.exists(p3)) {
	    	FileInputStream fis3 = new FileInputStream(path3);
	    	ObjectInputStream ois3 = new ObjectInputStream(fis3);
	    	setColaborativePeers((ConcurrentHashMap) ois3.readObject());
	    	fis3.close();
	    	ois3.close();
	    }
	    String path4 = path+ "numberOfChunksConfirmations.ser";
		Path p4 = Paths.get(path4);
	    if (Files.exists(p4)) {
	    	FileInputStream fis4 = new FileInputStream(path4);
	    	ObjectInputStream ois4 = new ObjectInputStream(fis4);
	    	setNumberOfChunksConfirmations((ConcurrentHashMap) ois4.readObject());
	    	fis4.close();
	    	ois4.close();
	    }
	    String path5 = path+ "chunksToRestore.ser";
		Path p5 = Paths.get(path5);
	    if (Files.exists(p5)) {
	    	FileInputStream fis5 = new FileInputStream(path5);
	    	ObjectInputStream ois5 = new ObjectInputStream(fis5);
	    	setChunksToRestore((ConcurrentHashMap) ois5.readObject());
	    	fis5.close();
	    	ois5.close();
	    }
	    String path6 = path+ "recoveredChunks.ser";
		Path p6 = Paths.get(path6);
	    if (Files.exists(p6)) {
	    	FileInputStream fis6 = new FileInputStream(path6);
	    	ObjectInputStream ois6 = new ObjectInputStream(fis6);
	    	setRecoveredChunks((ConcurrentHashMap) ois6.readObject());
	    	fis6.close();
	    	ois6.close();
	    }
	    String path7 = path+ "numberOfFileChunksToBeRestored.ser";
		Path p7 = Paths.get(path7);
	    if (Files.exists(p7)) {
	    	FileInputStream fis7 = new FileInputStream(path7);
	    	ObjectInputStream ois7 = new ObjectInputStream(fis7);
	    	setNumberOfFileChunksToBeRestored((ConcurrentLinkedQueue) ois7.readObject());
	    	fis7.close();
	    	ois7.close();
	    }
	}
	//ter em conta de que isto cria pastas
	public synchronized void saveToDisk() throws IOException{
		// Writes the seven maps to one file each, creating the directory first and overwriting
		// earlier saves. Holding this Cloud's lock keeps the other synchronized methods from
		// changing the maps between files.
		String path = "../"+"Project 1 -- Distributed Backup Service"+"/database/"+"peer"+this.serverID+'/';
		checkOrCreateDirectory(path);
		String path1 = path+ "storedChunks.ser";
		FileOutputStream fos1 = new FileOutputStream(path1);
	    ObjectOutputStream oos1 = new ObjectOutputStream(fos1);
	    oos1.writeObject(this.storedChunks);
	    oos1.close();
	    
	    String path2 = path+ "numberOfFileChunks.ser";
		FileOutputStream fos2 = new FileOutputStream(path2);
	    ObjectOutputStream oos2 = new ObjectOutputStream(fos2);
	    oos2.writeObject(this.numberOfFileChunks);
	    oos2.close();
	    
	    String path3 = path+ "colaborativePeers.ser";
		FileOutputStream fos3 = new FileOutputStream(path3);
	    ObjectOutputStream oos3 = new ObjectOutputStream(fos3);
	    oos3.writeObject(this.colaborativePeers);
	    oos3.close();
	    
	    String path4 = path+ "numberOfChunksConfirmations.ser";
		FileOutputStream fos4 = new FileOutputStream(path4);
	    ObjectOutputStream oos4 = new ObjectOutputStream(fos4);
	    oos4.writeObject(this.numberOfChunksConfirmations);
	    oos4.close();
	    
	    String path5 = path+ "chunksToRestore.ser";
		FileOutputStream fos5 = new FileOutputStream(path5);
	    ObjectOutputStream oos5 = new ObjectOutputStream(fos5);
	    oos5.writeObject(this.chunksToRestore);
	    oos5.close();
	    
	    String path6 = path+ "recoveredChunks.ser";
		FileOutputStream fos6 = new FileOutputStream(path6);
	    ObjectOutputStream oos6 = new ObjectOutputStream(fos6);
	    oos6.writeObject(this.recoveredChunks);
	    oos6.close();
	    
	    String path7 = path+ "numberOfFileChunksToBeRestored.ser";
		FileOutputStream fos7 = new FileOutputStream(path7);
	    ObjectOutputStream oos7 = new ObjectOutputStream(fos7);
	    oos7.writeObject(this.numberOfFileChunksToBeRestored);
	    oos7.close();
	}
	/**
	 * The setters swap in the given object as is, so the caller and this Cloud then share it.
	 */
	public void setStoredChunks(ConcurrentHashMap<String,Chunk> sc) {
		this.storedChunks = sc;
	}
	/**
	 * @param si the numberOfFileChunks to set
	 */
	public void setNumberOfFileChunks(ConcurrentHashMap<String,Integer> si) {
		this.numberOfFileChunks = si;
	}
	/**
	 * @param sh the colaborativePeers to set
	 */
	public void setColaborativePeers(ConcurrentHashMap<String, HashSet<Integer>> sh) {
		this.colaborativePeers = sh;
	}
	/**
	 * @param si the numberOfChunksConfirmations to set
	 */
	public void setNumberOfChunksConfirmations(ConcurrentHashMap<String, Integer> si) {
		this.numberOfChunksConfirmations = si;
	}
	/**
	 * @param si the chunksToRestore to set
	 */
	public void setChunksToRestore(ConcurrentHashMap<String, Integer> si) {
		this.chunksToRestore = si;
	}
	/**
	 * @param sc the recoveredChunks to set
	 */
	public void setRecoveredChunks(ConcurrentHashMap<String,Chunk> sc) {
		this.recoveredChunks = sc;
	}
	/**
	 * @param s the numberOfFileChunksToBeRestored to set
	 */
	public void setNumberOfFileChunksToBeRestored(ConcurrentLinkedQueue<String> s) {
		this.numberOfFileChunksToBeRestored = s;
	}
}
