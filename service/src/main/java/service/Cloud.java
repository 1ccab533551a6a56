/*
 * Keeps one peer's backup-service state: chunks it holds for other peers, replication counts for
 * files it backed up itself, and chunks collected during a restore. Incoming traffic reaches it
 * through three channel objects, each built with this instance. activateChannels starts them, so
 * the three create methods must run before it. Storing a chunk writes its bytes under the peer's
 * backup folder, records it in storedChunks and charges spaceRemaining; deleting and freeing space
 * undo both. Map keys join a file id and a chunk number with a colon, and saveToDisk and
 * loadFromDisk persist seven collections as separate serialized files.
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

public class Cloud implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Chunks this peer holds for other peers; getChunkSpace sums their sizes, and those sizes are
	 * what spaceRemaining is charged for.
	 */
	private ConcurrentHashMap<String, Chunk> storedChunks; //id do chunk e chunk
	/**
	 * Files this peer backed up itself, mapped to their chunk count. A key here marks this peer as
	 * the file's owner in intrepertStoredMessage, intrepertRemovedMessage and
	 * checkIfPeerStoredFile.
	 */
	private ConcurrentHashMap<String, Integer> numberOfFileChunks = new ConcurrentHashMap<String, Integer>(); //id do File e n_chunks
	/**
	 * A set per chunk key, so a repeated STORED from the same peer id is counted only once.
	 */
	private ConcurrentHashMap<String, HashSet<Integer>> colaborativePeers; //id e senderID
	/**
	 * On the owner side this moves with colaborativePeers: it goes up only when a new sender joins
	 * the set, and down only when the removing sender was in it.
	 */
	private ConcurrentHashMap<String, Integer> numberOfChunksConfirmations; //id e nº de STORED backups chunks
	private ConcurrentHashMap<String, Integer> chunksToRestore;
	/**
	 * First copy of each chunk received during a restore; buildFile empties it.
	 */
	private ConcurrentHashMap<String, Chunk> recoveredChunks;
	/**
	 * Chunk keys this peer asked to restore. registerFileChunkToRestore keeps it free of
	 * duplicates, and each contains() scans the whole queue.
	 */
	private ConcurrentLinkedQueue<String> numberOfFileChunksToBeRestored; 
	/**
	 * A plain ArrayList, unlike the concurrent collections around it.
	 */
	private ArrayList<FileChunker> data;
	private int serverID;
	private String protocol_version;
	public ControlChannel controlRoom;
	public BackupChannel backupCh;
	public RestoreChannel restoreCh;
	/**
	 * Starts at 2^30 bytes (1 GiB). storeChunk refuses any chunk larger than this, and
	 * setAvailableSpace recomputes it from a new total.
	 */
	long spaceRemaining; // bytes

	/**
	 * id must parse as an integer, or NumberFormatException is thrown. The channel fields stay
	 * null until the create methods run.
	 */
	public Cloud(String id, String version){
		this.storedChunks = new ConcurrentHashMap<String, Chunk>();
		this.colaborativePeers = new ConcurrentHashMap<String, HashSet<Integer>>();
		this.numberOfChunksConfirmations = new ConcurrentHashMap<String, Integer>();
		this.data = new ArrayList<FileChunker>();
		this.numberOfFileChunksToBeRestored = new ConcurrentLinkedQueue<String>();
		this.recoveredChunks = new ConcurrentHashMap<String, Chunk>();
		this.spaceRemaining = 1073741824;
		this.serverID = Integer.parseInt(id);
		this.protocol_version = version;
	}

	/**
	 * Both send methods lock this Cloud, so sends wait behind storeChunk, saveToDisk and the other
	 * synchronized methods.
	 */
	public synchronized boolean sendBackupMessage(Message m){
		return this.backupCh.sendMessage(m);
	}

	public synchronized boolean sendRestoreMessage(Message m){
		return this.restoreCh.sendMessage(m);
	}

	/**
	 * Returns a fresh, unrelated Cloud; nothing from the receiver's state is used.
	 */
	public Cloud getPeerTools(String id, String version){
		return new Cloud(id, version);
	}

	/**
	 * Returns -1 when insertAwaitingStoreFile never registered the chunk. A result of 0 means the
	 * chunk is registered but no STORED has been counted yet.
	 */
	public int getChunkCurrentRepDegree(String fileId, String chunkNo){
		String key = fileId + ':' + chunkNo;

		if(numberOfChunksConfirmations.containsKey(key))
			return numberOfChunksConfirmations.get(key);

		//chunk não encontrado
		return -1;
	}

	/**
	 * Inserting each byte at index 0 reverses the order, so {1,2,3} becomes {3,2,1}. Each insert
	 * shifts the whole list, so the cost grows with the square of the length.
	 */
	public byte[] reverseList(byte[] a){
		ArrayList<Byte> aux = new ArrayList<Byte>(a.length);

		for(byte b : a)
			aux.add(0, b);

		byte[] toReturn = new byte[a.length];

		int i = 0;
		for(Byte b : aux){
			toReturn[i] = b;
			i++;
		}
		return toReturn;
	}

	/**
	 * Writes chunks 0 to maxchunks-1 in order. A chunk absent from recoveredChunks is skipped, so
	 * later chunks move up with no gap. Each chunk's bytes are written as they were received. Once
	 * written, the recovered chunks of every file are cleared, so a later restore asks again.
	 * Returns true once the file is written; a failed write throws.
	 */
	public boolean buildFile(String file_id, int maxchunks, String fileName) throws IOException{
		// serverID in the path keeps each peer's restored output in its own folder.
		String restore_path = "../Project 1 -- Distributed Backup Service/peers/peer" + this.serverID + "/restored/";
		int total = 0;

		// The return code is ignored; if the folder can't be made, the FileOutputStream below
		// throws.
		Cloud.checkOrCreateDirectory(restore_path);

		File restoredFile = new File(restore_path + fileName);
		// createNewFile keeps an existing file of the same name, and the stream then truncates it,
		// so restoring again overwrites the file.
		restoredFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(restoredFile);

		// With maxchunks 3 and only chunks 0 and 2 received, the output is chunk 0's bytes
		// followed directly by chunk 2's.
		for(int i = 0; i < maxchunks; i++){
			String key = file_id + ':' + Integer.toString(i);
			if(recoveredChunks.containsKey(key)){
				Chunk aux = recoveredChunks.get(key);
				// ConcurrentHashMap stores no null values, so get returns null here only if the
				// key was removed after containsKey.
				if(aux != null){
					fos.write(aux.getChunkContent());
					// total feeds only the log line below.
					total += aux.getChunkContent().length;
				}	
				else System.out.println("NULL chunk file might be corrupted");
			}
		}
		
		// A close failure is only logged; the method still returns true.
		try{ fos.close(); } catch(IOException e){ System.out.println(e.getMessage()); }
		this.recoveredChunks.clear();

		System.out.println("Restored file " + fileName + " with " + total + " bytes.");

		return true;
	}

	public ArrayList<FileChunker> getData(){
		return data;
	}

	public ConcurrentHashMap<String, Integer> getChunksToRestore(){
		return chunksToRestore;
	}

	void addFile(FileChunker fc){
		data.add(fc);
	}

	/** Returns the chunk that was held under the same key, or null. */
	public Chunk addChunk(Chunk c){
		String key = c.getFileId() + ":" + c.getChunkNumber();
		return this.storedChunks.put(key, c);
	}

	/**
	 * The folder must exist, because File.list returns null for a missing path. Unlike deleteFile,
	 * this leaves storedChunks and spaceRemaining as they are.
	 */
	public void deleteChunks(FileChunker fc, ArrayList<FileChunker> fcs) {
		String file_id = fc.getFileID();
		String path = "../Project 1 -- Distributed Backup Service/peers/peer" + this.serverID + "/backup/" + file_id + '/';
		File f = new File(path);
		
		for(String s : f.list()){
			File currentFile = new File(f.getPath(),s);
			currentFile.delete();
		}

		f.delete();		
	}

	//This method's added for the restore chunks stored
	public boolean storeRestoreChunk(Message m){
		Chunk toStore = null;
		
		try{
			toStore = new Chunk(Integer.parseInt(m.getHeader().getChunkNumber()), m.getChunkContent(), m.getHeader().getFileId(), Integer.parseInt(m.getHeader().getDegree()));
		} catch(Exception e) {
			System.out.println("Error in chunk: " + e.getMessage());
			return false;
		}

		this.addToRecoveredChunks(toStore);

		return true;
	}

	/**
	 * Steps, in order: parse the header, check space, check that the path stays in the backup
	 * folder, write chk<n>, then record the chunk and charge its size.
	 */
	public synchronized boolean storeChunk(Message m){

		Chunk toStore = null;
		FileOutputStream out = null;
		File dir = null;
		
		try{
			toStore = new Chunk(Integer.parseInt(m.getHeader().getChunkNumber()), m.getChunkContent(), m.getHeader().getFileId(), Integer.parseInt(m.getHeader().getDegree()));
		} catch(Exception e) {
			System.out.println("Error in chunk: " + e.getMessage());
			return false;
		}

		// Only the content length is compared, so a chunk exactly equal to spaceRemaining is
		// accepted.
		if(toStore.getChunkContent().length > this.spaceRemaining){
			System.out.println("There is no available space");
			return false;
		}

		String path = "../Project 1 -- Distributed Backup Service/peers/peer" + this.serverID + "/backup/" + toStore.getFileId() + "/";

		// The file id comes from the message. A value such as ../x would resolve outside the
		// backup folder, so it is rejected here, before mkdirs can create anything.
		if(!this.isInsideBackupDir(path)){
			System.out.println("Invalid file id: " + toStore.getFileId());
			return false;
		}

		// The chunk number is parsed again from the Chunk; chunk 0 is written as chk0.
		String filename = Cloud.getFileName(Integer.parseInt(toStore.getChunkNumber())); 

		if(!Cloud.doesDirExists(path)){
			dir = new File(path);
			// A failed mkdirs returns false without logging.
			if(!dir.mkdirs())
				return false;
		}
		
		try{
			dir = new File(path + filename);
			dir.createNewFile();
			out = new FileOutputStream(dir);
			// The inner finally closes the stream even when write throws; the outer catch then
			// logs the failure and returns false.
			try{
				out.write(toStore.getChunkContent());
			} finally {
				out.close();
			}
		} catch(IOException e){
			System.out.println("Error writing file to disk: " + e.getMessage());
			return false;
		}

		// Recorded only once written. A chunk already held is replaced and charged only for the
		// bytes that its new copy adds, so the same PUTCHUNK stored again is not charged twice.
		Chunk held = this.addChunk(toStore);
		// Worked case: a 3000-byte chunk replaced by a 1000-byte copy subtracts 1000 - 3000 =
		// -2000, so spaceRemaining grows by 2000.
		this.spaceRemaining -= toStore.getChunkSize() - (held == null ? 0 : held.getChunkSize());

		return true;
	}

	/**
	 * True once any copy of the chunk has arrived; the clear in buildFile resets it.
	 */
	public boolean checkIfChunkWasRestored(String fileid, String chunknr){
		return this.recoveredChunks.containsKey(fileid + ':' +chunknr);
	}

	/**
	 * Later copies of an existing key are dropped, so buildFile writes the copy that arrived
	 * first.
	 */
	public void addToRecoveredChunks(Chunk c){
		String key = c.getFileId() + ":" + c.getChunkNumber();
		if(!this.recoveredChunks.containsKey(key))
			this.recoveredChunks.put(key, c);
	}

	public void registerFileChunkToRestore(String file_id, String chunknr){
		if(!this.numberOfFileChunksToBeRestored.contains(file_id + ':' + chunknr))
			this.numberOfFileChunksToBeRestored.add(file_id + ':' + chunknr);
	}

	public boolean isFileChunkRegistered(String fileId, String chunknr){
		return this.numberOfFileChunksToBeRestored.contains(fileId + ':' + chunknr);
	}

	/**
	 * Files are numbered from 1: the chunk at index 0 goes to chk1. A folder that can't be made is
	 * only logged, and the first createNewFile then throws IOException.
	 */
	public void createDirectoryFile(FileChunker fc) throws IOException {
		String file_id = fc.getFileID();
		String path = "../Project 1 -- Distributed Backup Service/peers/peer" + this.serverID + "/backup/" + file_id + '/';
        if(checkOrCreateDirectory(path) == -1)
        	System.out.println("Couldn't create peer backup chunks dir for that file!");

        for(int i = 0; i < fc.getChunks().size(); i++){
        	String filename = "chk" + Integer.toString(i+1);
        	File dir = new File(path + filename);
        	dir.createNewFile();

        	try (FileOutputStream out = new FileOutputStream(dir)) {
				out.write(fc.getChunks().get(i).getChunkContent());
	    	}
        }
	}

	/**
	 * storeChunk uses this name; freeUpSpace builds the same chk<n> path by hand.
	 */
	private static String getFileName(int chunkNumber){
		return "chk" + Integer.toString(chunkNumber);
	}

	/**
	 * Both paths are made absolute and normalized so that .. segments collapse before comparing.
	 * Path.startsWith compares whole name elements, so a folder named backupX doesn't count as
	 * inside backup. The base itself is rejected, so a file id of "." fails.
	 */
	private boolean isInsideBackupDir(String path){
		String base = "../Project 1 -- Distributed Backup Service/peers/peer" + this.serverID + "/backup/";
		try{
			Path basePath = Paths.get(base).toAbsolutePath().normalize();
			Path target = Paths.get(path).toAbsolutePath().normalize();
			return target.startsWith(basePath) && !target.equals(basePath);
		} catch(InvalidPathException e){
			return false;
		}
	}

	/**
	 * True for plain files as well as folders.
	 */
	private static boolean doesDirExists(String path){
		File f = new File(path);
		return f.exists();
	}

	/**
	 * True only for files registered through registerNumberOfFileChunks or loaded from disk.
	 */
	public boolean checkIfPeerStoredFile(String fileId){
		return numberOfFileChunks.containsKey(fileId);
	}

	/**
	 * Returns 1 after a creation attempt, 2 when the path already exists, and -1 on
	 * SecurityException. The boolean that mkdirs returns is not looked at.
	 */
	public static int checkOrCreateDirectory(String dirName) {
	    File f = new File(dirName);
	    int result = -1;

	    if(!f.exists()) {
	        try{    
	            f.mkdirs();
	            result = 1;
	        } 
	        catch(SecurityException se){
	            se.printStackTrace();
	            result = -1;
	        }
	        
	    } 
	    else if(f.exists()){
	    	result = 2;
	    }
	    else result = -1;

	    return result;
	}

	/**
	 * Each channel receives this Cloud so its handlers can call back into it.
	 */
	public void createControlRoom(String ip, String port) throws IOException{
		this.controlRoom = new ControlChannel(ip, port, this);
	}

	public void createBackupChannel(String ip, String port) throws IOException{
		this.backupCh = new BackupChannel(ip, port, this);
	}

	public void createRestoreChannel(String ip, String port) throws IOException{
		this.restoreCh = new RestoreChannel(ip, port, this);
	}

	/**
	 * Starts control, then backup, then restore. A channel whose create method never ran is null
	 * here and throws NullPointerException.
	 */
	public void activateChannels(){
		this.controlRoom.start();
		this.backupCh.start();
		this.restoreCh.start();
	}

	public int getID(){
		return this.serverID;
	}

	/**
	 * Records a chunk in memory only. Unlike the Message overload, an existing key is left
	 * untouched and uncharged, and there is no space check. Always returns true.
	 */
	public boolean storeChunk(Chunk c) {

		String key = c.getFileId() + ":" + c.getChunkNumber();

		if(!this.storedChunks.containsKey(key)){
			this.addChunk(c);
			this.spaceRemaining -= c.getChunkSize();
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
	 * Marks fileID as owned by this peer. It must come before insertAwaitingStoreFile, which
	 * refuses chunks of unregistered files.
	 */
	public synchronized void registerNumberOfFileChunks(String fileID, Integer NFileChunks){
		System.out.println(fileID + " registered.");
		numberOfFileChunks.put(fileID, NFileChunks);
	}

	/**
	 * Resets the sender set and sets the count to 0, so calling it again for the same chunk
	 * discards earlier STORED replies.
	 */
	public synchronized boolean insertAwaitingStoreFile(MessageHeader h){
		String key = h.getFileId() + ':' + h.getChunkNumber();

		if(numberOfFileChunks.containsKey(h.getFileId())){
			colaborativePeers.put(key, new HashSet<Integer>());
			numberOfChunksConfirmations.put(key, 0);
			return true;
		}
		else{
			System.out.println("Cloud hasn't got " + h.getFileId() + " registered.");
		}
			
		return false;
	}

	/**
	 * Throws NullPointerException on unboxing if the chunk has no confirmation entry. A desired
	 * degree of 3 with 3 confirmations returns true.
	 */
	public boolean wasTheRepDegreeMatched(Chunk c){

		if(c.getReplicationDegree() <= numberOfChunksConfirmations.get(c.getFileId() + ':' + c.getChunkNumber())) return true;
		
		return false;
	}

	//MessageHeader handling method
	public synchronized boolean intrepertStoredMessage(MessageHeader h){
		String key = h.getFileId() + ':' + h.getChunkNumber();

		//This peer was the initial sender of the message and is verifying if the desired replication degree was matched 
		if(numberOfFileChunks.containsKey(h.getFileId())){
			if(colaborativePeers.get(key).add(Integer.parseInt(h.getSenderId())))
				numberOfChunksConfirmations.put(key, numberOfChunksConfirmations.get(key) + 1);

			return true;
		}
		//Store becuz of a PUTCHUNK
		else if(storedChunks.containsKey(key)){
			
			// The first STORED for a held chunk seeds the set with this peer's own id, so the
			// degree counts this peer. Peer 1 holding the chunk and hearing 4 and 7 sets degree 3;
			// a repeat from 4 leaves it at 3.
			if(!colaborativePeers.containsKey(key)){
				colaborativePeers.put(key, new HashSet<Integer>());
				colaborativePeers.get(key).add(this.getID());
			}
			colaborativePeers.get(key).add(Integer.parseInt(h.getSenderId()));
			storedChunks.get(key).setActualReplicationDegree((colaborativePeers.get(key).size()));
			return true;
		}

		// This peer neither owns the file nor holds the chunk, so the STORED is ignored.
		return false;
	}

	/**
	 * Clears the file's folder on disk, then its in-memory records. Returns false only for a
	 * rejected id or a folder that won't delete; a missing folder is not an error.
	 */
	public synchronized boolean deleteFile(MessageHeader h){
		String fileId = h.getFileId();
		String path = "../Project 1 -- Distributed Backup Service/peers/peer" + this.serverID + "/backup/" + fileId + "/";

		if(!this.isInsideBackupDir(path)){
			System.out.println("Invalid file id: " + fileId);
			return false;
		}

		File dir = new File(path);
		boolean somethingDeleted = false;

		if(dir.isDirectory()){
			// File.delete results are ignored; somethingDeleted only records that a file was
			// found.
			for(File f : dir.listFiles()){
				f.delete();
				somethingDeleted = true;
			}
			if(!dir.delete()){
				System.out.println("Couldn't erase " + h.getFileId() + " from file system");
				return false;
			}
		}

		// ConcurrentHashMap's weakly consistent iterator allows removal while iterating. Each
		// removed chunk's size goes back to spaceRemaining.
		for(String key : this.storedChunks.keySet()){

			Chunk c = this.storedChunks.get(key);
			if(c.getFileId().equals(fileId)){
				this.storedChunks.remove(key);
				this.spaceRemaining += c.getChunkSize();
				somethingDeleted = true;
			}
		}

		if(somethingDeleted)
			System.out.println(h.getFileId() + " erased from file system.");

		return true;
	}

	/**
	 * A live view, so later registrations show through it.
	 */
	public ConcurrentHashMap.KeySetView<String,Integer> getBackedUpFileNames(){
		return this.numberOfFileChunks.keySet();
	}

	/**
	 * Only chunk 0 is checked, so a held file without chunk 0 gives null.
	 */
	public String getPathNameFromFileId(String fileId){
		if(this.storedChunks.containsKey(fileId + ":" + "0"))
			return this.storedChunks.get(fileId + ":" + "0").getFilePathName();

		//Chunk nºn is not belonging to this machine's database
		return null;
	}

	/**
	 * Reads only chunk 0's desired degree; returns -1 if chunk 0 isn't held.
	 */
	public int getBackedUpChunkNecessaryRepDegree(String fileId){
		if(this.storedChunks.containsKey(fileId + ":" + "0"))
			return this.storedChunks.get(fileId + ":" + "0").getReplicationDegree();

		//Chunk nºn is not belonging to this machine's database
		return -1;
	}

	/**
	 * Returns 0 both for an unknown chunk and for a known chunk with no STORED yet.
	 */
	public int getBackepUpChunkPerceivedRepDegree(String fileId, int id){
		if(this.colaborativePeers.containsKey(fileId + ":" + Integer.toString(id)))
			return this.colaborativePeers.get(fileId + ":" + Integer.toString(id)).size();

		//Chunk nºn is not belonging to this machine's database
		return 0;
	}

	public long getAvailableSpace(){
		return this.spaceRemaining;
	}

	public int getNumberOfStoredChunks(){
		return this.storedChunks.size();
	}

	/**
	 * Recomputed on each call by walking every held chunk.
	 */
	public long getChunkSpace(){
		long total = 0;

		for(String key : this.storedChunks.keySet()){
			Chunk c = this.storedChunks.get(key);
			total += c.getChunkSize();
		}

		return total;
	}

	/**
	 * Used plus free: 1000 bytes free and 500 held give 1500.
	 */
	public long getTotalSpace(){
		return this.spaceRemaining + this.getChunkSpace();
	}

	/**
	 * Setting 10000 with 4000 bytes held leaves 6000. A value below the held total gives a
	 * negative remainder.
	 */
	public synchronized void setAvailableSpace(long s){
		//available space excludes the space already taken by stored chunks
		this.spaceRemaining = s - this.getChunkSpace();
	}

	public void sendRemovedMessage(String fileId, String chunkNumber){
		// Five slots, in order: type, version, sender id, file id, chunk number.
		// Constants.REMOVED_N_ARGS must be at least 5.
		String[] headerElements = new String[Constants.REMOVED_N_ARGS];
		headerElements[0] = "REMOVED";
		headerElements[1] = this.getProtocolVersion();
		headerElements[2] = Integer.toString(this.getID());
		headerElements[3] = fileId;
		headerElements[4] = chunkNumber;
		MessageHeader h = new MessageHeader(headerElements);
		this.controlRoom.sendHeader(h);
	}

	public void sendHeader(MessageHeader mh){
		this.controlRoom.sendHeader(mh);
	}

	/**
	 * Walks held chunks in map order and deletes them until held bytes are at most desiredSpace;
	 * getChunkSpace is recomputed each round. With three 1000-byte chunks and a target of 1500,
	 * two are removed. spaceRemaining isn't adjusted per chunk, because setAvailableSpace
	 * recomputes it at the end (1500 - 1000 = 500). Always returns true.
	 */
	public synchronized boolean freeUpSpace(long desiredSpace){
		for(String key : this.storedChunks.keySet()){
			Chunk c = this.storedChunks.get(key);

			if(this.getChunkSpace() <= desiredSpace) break;

			String fileId = c.getFileId();
			String chunkNo = c.getChunkNumber();

			String path = "../Project 1 -- Distributed Backup Service/peers/peer" + this.serverID + "/backup/" + fileId + "/chk" + chunkNo;
			
			File file = new File(path);
			// The chunk stays in storedChunks unless its path is inside the backup folder and its
			// file was really deleted. REMOVED is broadcast only for deleted chunks.
			if(this.isInsideBackupDir(path) && file.delete()){
				this.sendRemovedMessage(fileId, chunkNo);
				this.storedChunks.remove(key);
			}	
		}

		this.setAvailableSpace(desiredSpace);
		return true;
	}

	public boolean intrepertRemovedMessage(MessageHeader h){
		String fileId = h.getFileId();
		String chunkNo = h.getChunkNumber();
		String senderId = h.getSenderId();
		
		String key = fileId + ":" + chunkNo;

		// Returns false only when this peer owns the file, holds the chunk, and its desired degree
		// is not below the confirmation count; every other path returns true. Only a peer whose
		// STORED was counted takes a confirmation away, once.
		if(this.checkIfPeerStoredFile(fileId)){
				// With peer 5 in the set and a count of 3, the count becomes 2 and 5 leaves the
				// set. A second REMOVED from 5 changes nothing.
				if(numberOfChunksConfirmations.containsKey(key) && colaborativePeers.containsKey(key) && colaborativePeers.get(key).contains(Integer.parseInt(senderId)))
					numberOfChunksConfirmations.put(key, numberOfChunksConfirmations.get(key) - 1);

				if(colaborativePeers.containsKey(key))
					colaborativePeers.get(key).remove(Integer.parseInt(senderId));

				if(this.storedChunks.containsKey(key)){
					
					// For a held key, a confirmation entry must exist here, or unboxing throws.
					if(this.storedChunks.get(key).getReplicationDegree() < this.numberOfChunksConfirmations.get(key)){
						return true;
					}
					return false;
				}
		}
		return true;
	}

	/**
	 * Returns -1 for files this peer did not back up.
	 */
	public int getNumberOfChunks(String file_id){
		if(this.numberOfFileChunks.containsKey(file_id))
			return this.numberOfFileChunks.get(file_id);

		return -1;
	}

	public Chunk getStoredChunk(String fileId, String chunkNo){
		if(this.storedChunks.containsKey(fileId + ":" + chunkNo))
			return this.storedChunks.get(fileId + ":" + chunkNo);

		//Chunk nºn is not belonging to this machine's database
		return null;
	}

	/**
	 * run() is called directly, so the send protocol runs on the calling thread and the caller
	 * waits for it to finish.
	 */
	public void intrepertGetChunkMessage(MessageHeader header){

		String key = header.getFileId() + ":" + header.getChunkNumber();

		if(this.storedChunks.containsKey(key)){
			System.out.println("Going to send chunk no " + header.getChunkNumber()); 
			Chunk toSend = this.storedChunks.get(key);
			SendChunkMessageProtocol p = new SendChunkMessageProtocol(toSend, this);
			p.run();
		}
		else{
			System.out.println("I dont have that chunk");
		}
	}
	/*
		Loads the peer's database from disk
	*/
	public void loadFromDisk() throws IOException, Exception{

		String path = "../Project 1 -- Distributed Backup Service/database/peer" + this.serverID + '/';
		String path1 = path + "storedChunks.ser";
		Path p = Paths.get(path1);

		if(Files.exists(p)){

			FileInputStream fis = new FileInputStream(path1);
			ObjectInputStream ois = new ObjectInputStream(fis);
		
			this.setStoredChunks((ConcurrentHashMap<String, Chunk>)ois.readObject());

			fis.close();
			ois.close();
		}

		String path2 = path + "numberOfFileChunks.ser";
		Path p2 = Paths.get(path2);

		if(Files.exists(p2)){

			FileInputStream fis2 = new FileInputStream(path2);
			ObjectInputStream ois2 = new ObjectInputStream(fis2);

			this.setNumberOfFileChunks((ConcurrentHashMap<String, Integer>)ois2.readObject());

			fis2.close();
			ois2.close();
		}

		String path3 = path + "colaborativePeers.ser";
		Path p3 = Paths.get(path3);

		if(Files.exists(p3)){

			FileInputStream fis3 = new FileInputStream(path3);
			ObjectInputStream ois3 = new ObjectInputStream(fis3);

			this.setColaborativePeers((ConcurrentHashMap<String, HashSet<Integer>>)ois3.readObject());

			fis3.close();
			ois3.close();
		}

		String path4 = path + "numberOfChunksConfirmations.ser";
		Path p4 = Paths.get(path4);

		if(Files.exists(p4)){

			FileInputStream fis4 = new FileInputStream(path4);
			ObjectInputStream ois4 = new ObjectInputStream(fis4);

			this.setNumberOfChunksConfirmations((ConcurrentHashMap<String, Integer>)ois4.readObject());

			fis4.close();
			ois4.close();
		}

		String path5 = path + "chunksToRestore.ser";
		Path p5 = Paths.get(path5);

		if(Files.exists(p5)){ 

			FileInputStream fis5 = new FileInputStream(path5);
			ObjectInputStream ois5 = new ObjectInputStream(fis5);

			this.setChunksToRestore((ConcurrentHashMap<String, Integer>)ois5.readObject());

			fis5.close();
			ois5.close();
		}

		String path6 = path + "recoveredChunks.ser";
		Path p6 = Paths.get(path6);

		if(Files.exists(p6)){

			FileInputStream fis6 = new FileInputStream(path6);
			ObjectInputStream ois6 = new ObjectInputStream(fis6);

			this.setRecoveredChunks((ConcurrentHashMap<String, Chunk>)ois6.readObject());

			fis6.close();
			ois6.close();
		}

		String path7 = path + "numberOfFileChunksToBeRestored.ser";
		Path p7 = Paths.get(path7);

		if(Files.exists(p7)){

			FileInputStream fis7 = new FileInputStream(path7);
			ObjectInputStream ois7 = new ObjectInputStream(fis7);

			this.setNumberOfFileChunksToBeRestored((ConcurrentLinkedQueue<String>)ois7.readObject());

			fis7.close();
			ois7.close();
		}

	}

	/**
	 * Overwrites one .ser file per collection in this peer's database folder. This waits behind
	 * other synchronized methods but not behind unsynchronized ones such as addToRecoveredChunks.
	 * A null chunksToRestore is written as a null reference and reads back as null.
	 */
	public synchronized void saveToDisk() throws IOException{

		String path = "../Project 1 -- Distributed Backup Service/database/peer" + this.serverID + '/';
		Cloud.checkOrCreateDirectory(path);
		String path1 = path + "storedChunks.ser";
		FileOutputStream fos1 = new FileOutputStream(path1);
		ObjectOutputStream oos1 = new ObjectOutputStream(fos1);

		oos1.writeObject(storedChunks);
		oos1.close();

		String path2 = path + "numberOfFileChunks.ser";
		FileOutputStream fos2 = new FileOutputStream(path2);
		ObjectOutputStream oos2 = new ObjectOutputStream(fos2);

		oos2.writeObject(numberOfFileChunks);
		oos2.close();

		String path3 = path + "colaborativePeers.ser";
		FileOutputStream fos3 = new FileOutputStream(path3);
		ObjectOutputStream oos3 = new ObjectOutputStream(fos3);

		oos3.writeObject(colaborativePeers);
		oos3.close();

		String path4 = path + "numberOfChunksConfirmations.ser";
		FileOutputStream fos4 = new FileOutputStream(path4);
		ObjectOutputStream oos4 = new ObjectOutputStream(fos4);

		oos4.writeObject(numberOfChunksConfirmations);
		oos4.close();

		String path5 = path + "chunksToRestore.ser";
		FileOutputStream fos5 = new FileOutputStream(path5);
		ObjectOutputStream oos5 = new ObjectOutputStream(fos5);

		oos5.writeObject(chunksToRestore);
		oos5.close();

		String path6 = path + "recoveredChunks.ser";
		FileOutputStream fos6 = new FileOutputStream(path6);
		ObjectOutputStream oos6 = new ObjectOutputStream(fos6);

		oos6.writeObject(recoveredChunks);
		oos6.close();

		String path7 = path + "numberOfFileChunksToBeRestored.ser";
		FileOutputStream fos7 = new FileOutputStream(path7);
		ObjectOutputStream oos7 = new ObjectOutputStream(fos7);

		oos7.writeObject(numberOfFileChunksToBeRestored);
		oos7.close();
	}

	/**
	 * These setters replace the whole collection reference; loadFromDisk uses them.
	 */
	public void setStoredChunks(ConcurrentHashMap<String, Chunk> sc){
		this.storedChunks = sc;
	}

	public void setNumberOfFileChunks(ConcurrentHashMap<String, Integer> si){
		this.numberOfFileChunks = si;
	}

	public void setColaborativePeers(ConcurrentHashMap<String, HashSet<Integer>> sh){
		this.colaborativePeers = sh;
	}

	public void setNumberOfChunksConfirmations(ConcurrentHashMap<String, Integer> si){
		this.numberOfChunksConfirmations = si;
	}

	public void setChunksToRestore(ConcurrentHashMap<String, Integer> si){
		this.chunksToRestore = si;
	}

	public void setRecoveredChunks(ConcurrentHashMap<String, Chunk> sc){
		this.recoveredChunks = sc;
	}

	public void setNumberOfFileChunksToBeRestored(ConcurrentLinkedQueue<String> s){
		this.numberOfFileChunksToBeRestored = s;
	}

}
