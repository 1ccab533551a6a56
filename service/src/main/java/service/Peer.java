/*
 * Runs one peer process and exposes its operations over RMI. main exports the Peer, binds it in
 * the local registry under the access-point name, and builds the static Cloud with its control,
 * backup and restore channels. If the database directory exists, main loads saved state, then
 * makes sure the per-peer chunk directory exists and activates the channels. The synchronized
 * remote methods all use that shared Cloud. backup and restore run one protocol callable per chunk
 * in batches, and the methods that change state finish by persisting it through saveState.
 */
package service;

import channels.Message;
import channels.MessageHeader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import protocols.BackupChunkProtocol;
import protocols.RestoreChunksProtocol;

public class Peer implements RMI{
	ScheduledThreadPoolExecutor exec;
	/**
	 * One Cloud per process, assigned in main and shared by every remote method.
	 */
	private static Cloud cloud;
	
	/**
	 * Needs exactly nine arguments, in the order printHelp shows; any other count prints the usage
	 * line and exits.
	 */
	public static void main(String[] args) {
		
		if (args.length != 9) {
			printHelp();
			return;
		}
		
		//Create the RMI callable object
		try {
			Peer peer = new Peer();

			// Port 0 lets the RMI runtime pick an anonymous port; the returned stub, not the Peer
			// itself, is what gets bound.
			RMI rmi = (RMI) UnicastRemoteObject.exportObject(peer, 0);

			// Bind the rmi remote object in the registry

			String acess_point = args[2];

			// With no arguments this refers to the registry on the local host at the default port;
			// bind throws if the name is already bound, and the catch then ends main.
			Registry registry = LocateRegistry.getRegistry();

			registry.bind(acess_point, rmi);
			System.err.println("Peer ready");
        } catch (Exception e) {
        	 System.err.println("Peer exception: " + e.toString());
        	 return;
        }
		
		try {
				
			// args[0] and args[1] go to Cloud, and args[3] to args[8] are address/port pairs for
			// the three channels; a NumberFormatException or IOException from any of these steps
			// prints its message and ends main before the channels are activated.
			cloud = new Cloud(args[0], args[1]);
			
			cloud.createControlRoom(args[3], args[4]);
			cloud.createBackupChannel(args[5], args[6]);
			cloud.createRestoreChannel(args[7], args[8]);
			
			
			
			String path = "../Project 1 -- Distributed Backup Service/database/";

			Path p = Paths.get(path);

			// Saved state is loaded only when the database directory exists; a load error is
			// printed and startup continues.
			if (Files.exists(p)) {
				try {
					cloud.loadFromDisk();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} catch (NumberFormatException | IOException e) {
			System.out.println(e.getMessage());
			return;
		}
		// A return of -1 means the directory could not be made; startup still goes on.
		if(Cloud.checkOrCreateDirectory("../Project 1 -- Distributed Backup Service/peers/peer" + args[0] + "/") == -1)
			System.out.println("Couldn't create peer chunks dir!");
		
		cloud.activateChannels();
		System.out.println("Channels activated");
		


	}
	

	

	private static void printHelp() {
		System.out.println(
				"java service.Peer SERVER_id VERSION ACCESS_POINT MC_ip MC_port MDB_ip MDB_port MDR_ip MDR_port");
	}
	
	/**
	 * IOExceptions are printed and swallowed, so callers still report success when persisting
	 * fails.
	 */
	public void saveState() {
		try {
			
			cloud.saveToDisk();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Splits the file into chunks, records the chunk count in the Cloud, then sends PUTCHUNK
	 * messages in rounds of MAX_NUMBER_OF_THREADS concurrent BackupChunkProtocol callables; if any
	 * callable returns false, the whole file is deleted and backup stops.
	 */
	@Override
	public synchronized String backup(String file_path, int replication_degree) {

		List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
		List<Future<Object>> futures = null;
		ArrayList<Chunk> chunkHolder = null;
		// Slots 0 to 2 stay fixed for the request and slots 3 to 5 are overwritten for each chunk,
		// which is why each header gets a clone.
		String headerElements[] = new String[Constants.PUTCHUNK_N_ARGS];
		
		System.out.println("BACKUP request received");
		
		// File chunker
		FileChunker fc = null;
		try {
			fc = new FileChunker(file_path, replication_degree);
		} catch (IOException e) {
			System.out.println("ERROR chunking file -> " + e.getMessage());
			return "ERROR chunking file -> " + e.getMessage();
		}
		
		// chunks of the file
		chunkHolder = fc.getChunks();
		int numberOfChunks = chunkHolder.size();
		// Recorded before sending, so restore and state can later read the count through
		// getNumberOfChunks.
		cloud.registerNumberOfFileChunks(fc.getFileID(), numberOfChunks);
		System.out.println("File splited into " + numberOfChunks + " chunks.");
		
		headerElements[0] = "PUTCHUNK";
		headerElements[1] = cloud.getProtocolVersion();
		headerElements[2] = Integer.toString(cloud.getID());
		
		// Ceiling division: if MAX_NUMBER_OF_THREADS is 8, 20 chunks give 20 % 8 = 4, so 20 / 8 +
		// 1 = 3 rounds.
		int numberOfSteps = numberOfChunks % Constants.MAX_NUMBER_OF_THREADS == 0 ? numberOfChunks / Constants.MAX_NUMBER_OF_THREADS : numberOfChunks / Constants.MAX_NUMBER_OF_THREADS + 1;
		int step = 0;
		int first,last;
		Chunk aux;
		
		while (step < numberOfSteps ) {

			// rounds the chunks to 8 per round
			first = step * Constants.MAX_NUMBER_OF_THREADS;
			// last is exclusive; for 20 chunks in round 2, first = 16 and 20 - 16 = 4 < 8, so last
			// = 20 and not 24.
			last = numberOfChunks - first < Constants.MAX_NUMBER_OF_THREADS ? numberOfChunks : first + Constants.MAX_NUMBER_OF_THREADS;

			System.out.println("Sending from " + first + " to " + last);

			// The pool is sized to the round, so every callable in the round runs at the same
			// time.
			final ExecutorService WORKER_THREAD_POOL = Executors.newFixedThreadPool(last - first);
			int chunkNo = first;

			while (chunkNo < last) {

				aux = chunkHolder.get(chunkNo);
				headerElements[3] = fc.getFileID();
				headerElements[4] = aux.getChunkNumber();
				headerElements[5] = Integer.toString(replication_degree);
				
				try {
					MessageHeader h = new MessageHeader(headerElements.clone());
					Message m = new Message(h, aux.getChunkContent());
					// threads to send the chunks simultaneously
					callables.add(new BackupChunkProtocol(cloud, aux, m, replication_degree));
					chunkNo++;
				} catch (IllegalArgumentException e) {
					System.out.println(e.getMessage());
					return "Backup failed preparing chunks";
				}
			}

			try {
				// starts sending all chunks
				futures = WORKER_THREAD_POOL.invokeAll(callables);
				WORKER_THREAD_POOL.shutdown();
				if (WORKER_THREAD_POOL.awaitTermination(4 * 8 + 3, TimeUnit.SECONDS)) {
					// verification if all are sent
					for (Future<Object> p : futures) {
						// A false result triggers delete, which sends DELETE for the whole file,
						// so partial backups are removed.
						if (!(Boolean) p.get()) {
							System.out.println("One of the chunks could not be stored.");
							delete(file_path);
							return "Backup failed preparing chunks";
						}
					}
				}

			} catch (InterruptedException | ExecutionException e) {
				return ("Error in peer: " + e.getMessage());
			}
			step++;
			// Both lists are cleared so the next round submits only its own chunks.
			futures.clear();
			callables.clear();
		}
		System.out.println("backup peer has " + cloud.getNumberOfStoredChunks());
		saveState();

		return "Backup successfull.";
	}

	/**
	 * Derives the file id from the path, looks up how many chunks this peer recorded for it, and
	 * requests chunks 0 to n-1 in rounds of concurrent RestoreChunksProtocol callables; after all
	 * rounds it rebuilds the file. A negative count means the file was never backed up here.
	 */
	@Override
	public synchronized String restore(String file_path) {

		System.out.println("RESTORE request received");

		List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
		List<Future<Object>> futures = null;

		String headerElements[] = new String[Constants.GETCHUNK_N_ARGS];

		headerElements[0] = "GETCHUNK";
		headerElements[1] = cloud.getProtocolVersion();
		headerElements[2] = Integer.toString(cloud.getID());

		FileChunker fc = null;
		try {
			fc = new FileChunker(file_path);
		} catch (IOException e) {
			System.out.println("ERROR restoring file -> " + e.getMessage());
			return "ERROR restoring file -> " + e.getMessage();
		}

		headerElements[3] = fc.getFileID();
		String file_id = fc.getFileID();
		int numberOfChunks = cloud.getNumberOfChunks(file_id);

		if (numberOfChunks < 0)
			return file_path + " wasn't backep up by this peer.";

		int numberOfSteps = numberOfChunks % Constants.MAX_NUMBER_OF_THREADS == 0 ? numberOfChunks / Constants.MAX_NUMBER_OF_THREADS : numberOfChunks / Constants.MAX_NUMBER_OF_THREADS + 1;
		int step = 0;
		int first,last;

		while (step < numberOfSteps) {

			/// rounds the chunks to 8 per round
			first = step * Constants.MAX_NUMBER_OF_THREADS;
			last = numberOfChunks - first < Constants.MAX_NUMBER_OF_THREADS ? numberOfChunks : first + Constants.MAX_NUMBER_OF_THREADS;

			System.out.println("Sending from " + first + " to " + last);

			final ExecutorService WORKER_THREAD_POOL = Executors.newFixedThreadPool(last - first);
			int chunkNo = first;

			while (chunkNo < last) {

				// Chunk numbers are plain indices, so chunk 5 is requested as "5".
				headerElements[4] = Integer.toString(chunkNo);

				try {
					MessageHeader h = new MessageHeader(headerElements.clone());
					// Each chunk number is registered with the Cloud before its GETCHUNK callable
					// is queued.
					cloud.registerFileChunkToRestore(file_id, headerElements[4]);
					// threads to send the chunks simultaneously
					callables.add(new RestoreChunksProtocol(cloud, h));
					chunkNo++;
				} catch (IllegalArgumentException e) {
					System.out.println(e.getMessage());
					return "Restore failed preparing chunks";
				}
			}

			try {
				// starts sending all chunks
				futures = WORKER_THREAD_POOL.invokeAll(callables);
				WORKER_THREAD_POOL.shutdown();
				if (WORKER_THREAD_POOL.awaitTermination((4 * 8) + 3, TimeUnit.SECONDS)) {
					// verification if all are sent
					for (Future<Object> p : futures) {
						if (!(Boolean) p.get()) {
							System.out.println("One of the chunks could not be restored.");
							return "Restore failed preparing chunks";
						}
					}
				}

			} catch (InterruptedException | ExecutionException e) {
				return ("Error in peer: " + e.getMessage());
			}
			step++;
			futures.clear();
			callables.clear();
		}

		System.out.println("Colected all file parts. Building file.");
		try {
			// Only the final path element names the rebuilt file, e.g. "/a/b/x.txt" gives "x.txt".
			cloud.buildFile(file_id, numberOfChunks, Paths.get(file_path).getFileName().toString());
		} catch (IOException e) {
			System.out.println("ERROR builidng file -> " + e.getMessage());
			return "ERROR builidng file -> " + e.getMessage();
		}
		saveState();
		
		return "Restored file successfully.";

	}

	/**
	 * Sends a DELETE header three times, one second apart, but only for a file this peer backed
	 * up; the Peer lock is held for about three seconds.
	 */
	@Override
	public synchronized String delete(String file_path) {

		String headerElements[] = new String[Constants.DELETE_N_ARGS];

		System.out.println("DELETE request.");
		try {
			FileChunker fc = new FileChunker(file_path);
			headerElements[0] = "DELETE";
			headerElements[1] = cloud.getProtocolVersion();
			headerElements[2] = Integer.toString(cloud.getID());
			headerElements[3] = fc.getFileID();

			// The header is built before the ownership check, so a malformed header reaches the
			// catch even for unknown files.
			MessageHeader h = new MessageHeader(headerElements.clone());

			if (!cloud.checkIfPeerStoredFile(headerElements[3])) {
				return "File was not uploaded here. Delete failed.";
			}
				

			int i = 0;
			while (i < 3) {
				cloud.controlRoom.sendHeader(h);
				Thread.sleep(1000);
				i++;
			}
		} catch (Exception e) {
			System.out.println("ERROR deleting file -> " + e.getMessage());
			return "ERROR deleting file -> " + e.getMessage();
		}
		saveState();
		return "Delete successfull.";
	}

	/**
	 * If the new limit is at least the space chunks already use, only the limit changes; otherwise
	 * freeUpSpace must drop chunks, e.g. 500 KB used with a 300 KB request goes to freeUpSpace. A
	 * request of 0 is allowed.
	 */
	@Override
	public synchronized String reclaim(long disk_space) {

		if (disk_space < 0)
			return "Space_disk can't be lower than 0!";
		System.out.println("Space reclaim request to " + disk_space + " bytes.");
		if (disk_space >= cloud.getChunkSpace()) {
			cloud.setAvailableSpace(disk_space);
		} else{
			cloud.freeUpSpace(disk_space);
		}
		saveState();
		return "Space reclaim successfull";
	}

	/**
	 * Builds a text report: backed-up files with the perceived degree of each chunk, stored
	 * chunks, then space totals in KBytes; files with a null path, a negative degree or a negative
	 * chunk count are logged and skipped.
	 */
	@Override
	public synchronized String state() {
		System.out.println("STATE OPERATION RECEIVED");
		String answer = "\n\nPeer " + cloud.getID() + " state: \n";
		
		answer += "\tBacked-up files:\n";
		
		System.out.println("Number of files = " + cloud.getBackedUpFileNames().size());
		
		int nChunks;
		
		for(String key: cloud.getBackedUpFileNames()) {
			
			String pathName = cloud.getPathNameFromFileId(key);
			int repDegree = cloud.getBackedUpChunkNecessaryRepDegree(key);
			if(pathName == null  || repDegree < 0) {
				System.out.println("Error in key: " + key + " pathname " + pathName + " degree " + repDegree);
				continue;
			}
			answer += "\t\tFILE PATHNAME: " + pathName + "    FILE ID: " + key + "    DESIRED REPPLICATION DEGREE:" + repDegree + "\n";
			nChunks = cloud.getNumberOfChunks(key);
			if(nChunks < 0) {
				System.out.println("Error getting number of chunks in key: " + key + " pathname " + pathName + " degree " + repDegree);
				continue;
			}
				
			answer += "\t\t\tChunks:" + "\n";
			for(int i = 0; i < nChunks; i++) {
				answer += "\t\t\t\tchk" + i + "   " + "REP: DEGREE " + cloud.getBackepUpChunkPerceivedRepDegree(key, i) + "\n";
			}
			answer += "\n";
		}
		
		answer += "\tStored chunks:\n";
		for(String key: cloud.getStoredChunks().keySet()) {
			Chunk c = cloud.getStoredChunks().get(key);
			// Only stored chunks whose path name is null are listed.
			if(c.getFilePathName() == null ) {
				// Integer division truncates, e.g. 64000 bytes shows as 62 KBytes.
				answer += "\t\t" + c.getFileId() + ":" + c.getChunkNumber() + "   " + "SIZE: " + c.getChunkSize()/1024 + " KBytes" + "    "
						+ " PERCEIVED REP. DEGREE: " + c.getActualReplicationDegree() + "\n";
			}
		}
		
		answer += "\n\n\t Total peer disk space: " + cloud.getTotalSpace()/1024 + " KBytes   " 
				+ "Space used by chunks : " + cloud.getChunkSpace()/1024 + " KBytes   Available space: " + cloud.getAvailableSpace()/1024 + " KBytes.\n";
		
		return answer;
	}
}
