/*
 * Runs whole jobs end to end. Each test starts peers in separate JVMs through Peers, drives them
 * with Client's main, and checks the client's printed response, the peers' logs and the chunk
 * files on disk. Each test passes its own name and port base, so its peers use their own folder
 * and multicast ports. The expected response strings are matched exactly as the program prints
 * them.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * One test a job: an RMI registry, peers started through Peer's main in JVMs of their own, and
 * Client's main for each operation.
 */
class JobsTest {

	/**
	 * Three chunks: 64000, 64000 and 22000 bytes.
	 */
	private static final int SIZE = 150000;

	/**
	 * The id is computed in this JVM from the file, and the tests use it to find the folders where
	 * peers keep the file's chunks.
	 */
	private static String id(Path file) throws Exception {
		return new FileChunker(file.toString()).getFileID();
	}

	private static String backup(Peers peers, String ap, Path file, String degree) {
		return peers.client(ap, "BACKUP", file.toString(), degree);
	}

	/** Writes big.bin and has the peer under this access point back it up at degree 2. */
	private static Path backedUp(Peers peers, String ap, byte[] data) throws Exception {
		Path file = peers.file("big.bin", data);
		// The degree is 2, so with peers 2 and 3 as the only others, both must store every chunk.
		assertTrue(backup(peers, ap, file, "2").contains("response: Backup successfull."));
		return file;
	}

	/** STATE lists big.bin as backed up at degree 2, each of its three chunks perceived at 2. */
	private static void assertListsBigBin(String state, String fileId) {
		// The spacing and the three "chk" lines must match STATE's output character for character.
		assertTrue(state.contains("FILE PATHNAME: big.bin    FILE ID: " + fileId + "    DESIRED REPPLICATION DEGREE:2"), state);
		for (int n = 0; n < 3; n++)
			assertTrue(state.contains("chk" + n + "   REP: DEGREE 2"), state);
	}

	@Test
	void peerStartsWithNineArgumentsAndReloadsItsStateWhenRestarted() throws Exception {
		// Three arguments instead of nine, so main only prints the usage line.
		String usage = Peers.capture(() -> Peer.main(new String[] { "1", "1.0", "start1" }));
		assertTrue(usage.contains("java service.Peer SERVER_id VERSION ACCESS_POINT MC_ip MC_port MDB_ip MDB_port MDR_ip MDR_port"), usage);

		try (Peers peers = new Peers("start", 8101)) {
			peers.start(1, 2, 3);
			assertTrue(peers.log("start1").contains("Peer ready"));
			Path file = backedUp(peers, "start1", Peers.binary(SIZE));

			// A new access point is needed because the old name stays bound in the registry. STATE
			// can then list big.bin only if its state was reloaded from disk.
			peers.restart(1, "start1again");
			assertListsBigBin(peers.client("start1again", "STATE"), id(file));
		}
	}

	@Test
	void backupStoresEveryChunkOnOtherPeers() throws Exception {
		try (Peers peers = new Peers("backup", 8111)) {
			peers.start(1, 2, 3);
			byte[] data = Peers.binary(SIZE);
			Path file = backedUp(peers, "backup1", data);
			// Every chunk on both holders must equal its slice of the original bytes, zero bytes
			// included.
			for (int holder = 2; holder <= 3; holder++)
				for (int n = 0; n < 3; n++)
					assertArrayEquals(Arrays.copyOfRange(data, n * 64000, Math.min(SIZE, (n + 1) * 64000)),
							Files.readAllBytes(peers.chunk(holder, id(file), n)));

			// A path that doesn't exist fails at chunking.
			String missing = backup(peers, "backup1", peers.dir.resolve("missing.bin"), "2");
			assertTrue(missing.contains("response: ERROR chunking file -> "), missing);

			// Two other peers can't meet degree 3: after the retries the backup fails and is deleted.
			Path other = peers.file("other.txt", "too few peers".getBytes());
			String otherId = id(other);
			assertTrue(backup(peers, "backup1", other, "3").contains("response: Backup failed preparing chunks"));
			Peers.await("the failed backup's chunks to go", 5,
					() -> !Files.exists(peers.chunk(2, otherId, 0)) && !Files.exists(peers.chunk(3, otherId, 0)));
		}
	}

	@Test
	void restoreRebuildsTheFileByteForByte() throws Exception {
		try (Peers peers = new Peers("restore", 8121)) {
			peers.start(1, 2, 3);
			byte[] data = Peers.binary(SIZE);
			Path file = backedUp(peers, "restore1", data);
			assertTrue(peers.client("restore1", "RESTORE", file.toString()).contains("response: Restored file successfully."));
			// The rebuilt file appears under peer 1's restored folder and must equal all 150000
			// bytes.
			assertArrayEquals(data, Files.readAllBytes(peers.restored(1, "big.bin")));

			// Where the restored file can't be written, RESTORE says so.
			Files.delete(peers.restored(1, "big.bin"));
			Files.createDirectory(peers.restored(1, "big.bin"));
			String blocked = peers.client("restore1", "RESTORE", file.toString());
			assertTrue(blocked.contains("response: ERROR builidng file -> "), blocked);

			Path never = peers.file("never.txt", "not backed up".getBytes());
			assertTrue(peers.client("restore1", "RESTORE", never.toString()).contains("never.txt wasn't backep up by this peer."));

			// The file changes the same day, so its id stays: a second restore gives the new content.
			Path notes = peers.file("notes.txt", "version one".getBytes());
			// Each pass rewrites notes.txt and puts back the first write's modification time. The
			// second content is longer, so old bytes or an old length would fail the comparison.
			FileTime time = Files.getLastModifiedTime(notes);
			for (String content : new String[] { "version one", "version two, longer" }) {
				Files.setLastModifiedTime(peers.file("notes.txt", content.getBytes()), time);
				assertTrue(backup(peers, "restore1", notes, "2").contains("response: Backup successfull."));
				assertTrue(peers.client("restore1", "RESTORE", notes.toString()).contains("response: Restored file successfully."));
				assertEquals(content, Files.readString(peers.restored(1, "notes.txt")));
			}
		}
	}

	@Test
	void deleteRemovesTheChunksFromEveryHolder() throws Exception {
		try (Peers peers = new Peers("delete", 8131)) {
			peers.start(1, 2, 3);
			// Peer 2 can't save its state; its control channel goes on handling messages all the same.
			Files.createDirectories(peers.dir.resolve(Peers.DATA + "/database/peer2/storedChunks.ser"));
			Path file = backedUp(peers, "delete1", Peers.binary(SIZE));
			// Peer 2 still stored chunks despite its failing saves.
			assertTrue(Files.exists(peers.chunk(2, id(file), 2)));

			assertTrue(peers.client("delete1", "DELETE", file.toString()).contains("response: Delete successfull."));
			for (int holder = 2; holder <= 3; holder++) {
				// On both holders the file's backup folder is gone, and STATE no longer mentions
				// the id.
				assertFalse(Files.exists(peers.chunk(holder, id(file), 0).getParent()));
				assertFalse(peers.client("delete" + holder, "STATE").contains(id(file)));
			}

			Path never = peers.file("never.txt", "not backed up".getBytes());
			assertTrue(peers.client("delete1", "DELETE", never.toString()).contains("response: File was not uploaded here. Delete failed."));
		}
	}

	@Test
	void reclaimEvictsChunksAndTheBackingUpPeerRestoresTheirDegree() throws Exception {
		try (Peers peers = new Peers("reclaim", 8141)) {
			peers.start(1, 2, 3);
			Path file = backedUp(peers, "reclaim1", Peers.binary(SIZE));
			String fileId = id(file);
			// Peer 4 starts after the backup and holds none of its chunks. Peers 1 and 2 can't
			// take a re-sent chunk, so peer 4 is the only place it can go.
			peers.start(4);

			// RECLAIM 0 on peer 3 must evict all three chunks.
			assertTrue(peers.client("reclaim3", "RECLAIM", "0").contains("response: Space reclaim successfull"));
			for (int n = 0; n < 3; n++)
				assertFalse(Files.exists(peers.chunk(3, fileId, n)));
			// Peer 1 re-sends each chunk until STORED replies bring it back to degree 2: peers 2 and 4.
			for (int n = 0; n < 3; n++) {
				String restored = "replication degree for " + n + " restored.";
				// Each chunk may take up to 20 seconds to reach degree 2 again through peer 1's
				// resends.
				Peers.await("chunk " + n + " to be stored again", 20, () -> peers.log("reclaim1").contains(restored));
				assertTrue(Files.exists(peers.chunk(4, fileId, n)));
			}
			String state = peers.client("reclaim1", "STATE");
			for (int n = 0; n < 3; n++)
				assertTrue(state.contains("chk" + n + "   REP: DEGREE 2\n"), state);
			// Peer 2 holds the chunks but never re-sends them.
			assertFalse(peers.log("reclaim2").contains("sending again"));

			assertTrue(peers.client("reclaim1", "DELETE", file.toString()).contains("response: Delete successfull."));
			// DELETE must now reach peer 4 as well as peer 2.
			Peers.await("every holder to apply DELETE", 3, () -> !Files.exists(peers.chunk(2, fileId, 0).getParent())
					&& !Files.exists(peers.chunk(4, fileId, 0).getParent()));

			// A negative amount of space is refused.
			assertTrue(peers.client("reclaim2", "RECLAIM", "-1").contains("response: Space_disk can't be lower than 0!"));
		}
	}

	@Test
	void stateReportsBackedUpFilesStoredChunksAndSpace() throws Exception {
		try (Peers peers = new Peers("state", 8151)) {
			peers.start(1, 2, 3);
			Path file = backedUp(peers, "state1", Peers.binary(SIZE));
			String fileId = id(file);

			assertListsBigBin(peers.client("state1", "STATE"), fileId);

			String holder = peers.client("state2", "STATE");
			// Sizes are bytes divided by 1024 and rounded down: 64000 gives 62, 22000 gives 21,
			// and the 150000 total gives 146. The perceived degree may be any digit.
			int[] kbytes = { 62, 62, 21 };
			for (int n = 0; n < 3; n++)
				assertTrue(holder.matches("(?s).*" + fileId + ":" + n + "   SIZE: " + kbytes[n] + " KBytes     PERCEIVED REP. DEGREE: \\d.*"), holder);
			assertTrue(holder.contains("Space used by chunks : 146 KBytes   Available space: "), holder);
		}
	}

	@Test
	void clientChecksItsArgumentsBeforeSendingAnything() throws Exception {
		try (Peers peers = new Peers("client", 8161)) {
			peers.start(1, 2, 3);
			// An access point without an operation prints the usage text.
			assertTrue(Peers.capture(() -> Client.main(new String[] { "127.0.0.1:client1" })).contains("Usage:"));

			// Each operation has the wrong number of arguments. The client must print the format
			// error with no response and no RMI exception, which shows no call was made.
			String[][] wrong = { { "STATE", "extra" }, { "BACKUP", "notes.txt" }, { "DELETE", "notes.txt", "extra" }, { "RECLAIM", "0", "extra" } };
			for (String[] operation : wrong) {
				String printed = peers.client("client1", operation);
				assertTrue(printed.contains("ERROR on " + operation[0] + " format. Must be:"), printed);
				assertFalse(printed.contains("response:") || printed.contains("Client exception"), printed);
			}
			// Peer 1's log has none of its request markers, so none of the requests reached it.
			for (String request : new String[] { "STATE OPERATION RECEIVED", "BACKUP request received", "DELETE request.", "Space reclaim request" })
				assertFalse(peers.log("client1").contains(request), request);

			// A valid STATE still works, which shows the peer was reachable all along.
			assertTrue(peers.client("client1", "STATE").contains("Peer 1 state"));
		}
	}
}
