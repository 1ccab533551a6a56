/*
 * Exercises Cloud, a peer's local store, directly and without any network. The tests cover
 * replication-degree counting from STORED and REMOVED, file ids that would leave the backup
 * folder, space charged by storing and freed by DELETE, and saving and loading state. Each test
 * uses a peer id of its own, and peer() first wipes that id's folders so an earlier run's files
 * and saved state can't leak in.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import channels.Message;
import channels.MessageHeader;

/** Each test is a peer of its own id, keeping its files beside the tests' working directory. */
class CloudTest {

	private static MessageHeader header(String... fields) {
		return new MessageHeader(fields);
	}

	/**
	 * Sender 7 and a desired degree of 1, with the file id, chunk number and content given by the
	 * caller.
	 */
	private static Message putchunk(String fileId, String chunkNo, byte[] content) {
		return new Message(header("PUTCHUNK", "1.0", "7", fileId, chunkNo, "1"), content);
	}

	private static Cloud peer(int id) throws Exception {
		// Paths are relative to the tests' working directory, one level below the data folder, as
		// for the peers run by Peers.
		Peers.deleteTree(Paths.get("../" + Peers.DATA + "/peers/peer" + id));
		Peers.deleteTree(Paths.get("../" + Peers.DATA + "/database/peer" + id));
		return new Cloud(Integer.toString(id), "1.0");
	}

	/** How many of the files that this JVM holds open are saved state. */
	private static long openStateFiles() throws IOException {
		// Reads the links in /proc/self/fd, which only exist on Linux. A descriptor that can't be
		// read gives "" and is dropped by the ".ser" filter.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.map(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString();
				} catch (IOException e) {
					return "";
				}
			}).filter(file -> file.endsWith(".ser")).count();
		}
	}

	@Test
	void storedCountsEachPeerOnceAndRemovedAsksForAResendAtTheDesiredDegreeOrBelow() throws Exception {
		// Peer 901 backs up file f, one chunk wanted at degree 1, and counts STORED from 7, 7, 8
		// and 9. The repeated 7 counts once, so the degree is 3.
		Cloud cloud = peer(901);
		cloud.registerNumberOfFileChunks("f", 1);
		assertTrue(cloud.insertAwaitingStoreFile(header("PUTCHUNK", "1.0", "901", "f", "0", "1")));
		cloud.addChunk(new Chunk(0, new byte[] { 1 }, "f", 1));
		for (String sender : new String[] { "7", "7", "8", "9" })
			cloud.intrepertStoredMessage(header("STORED", "1.0", sender, "f", "0"));
		assertEquals(3, cloud.getChunkCurrentRepDegree("f", "0"));

		// 9 leaving brings the count from 3 to 2, still above the desired 1, and returns true. 8
		// leaving brings it to 1, the desired degree, and returns false.
		assertTrue(cloud.intrepertRemovedMessage(header("REMOVED", "1.0", "9", "f", "0")));
		assertFalse(cloud.intrepertRemovedMessage(header("REMOVED", "1.0", "8", "f", "0")));
		assertEquals(1, cloud.getBackepUpChunkPerceivedRepDegree("f", 0));
		// A peer that only holds the chunk never asks for a resend.
		assertTrue(peer(902).intrepertRemovedMessage(header("REMOVED", "1.0", "8", "f", "0")));
	}

	@Test
	void aFileIdThatLeavesTheBackupFolderIsRefused() throws Exception {
		// "../x" as a file id would put chk0 at peer903/x/chk0 instead of inside backup. So
		// nothing must be written, counted or charged, and DELETE must refuse it too.
		Cloud cloud = peer(903);
		long free = cloud.getAvailableSpace();
		Path outside = Paths.get("../" + Peers.DATA + "/peers/peer903/x/chk0");
		assertFalse(cloud.storeChunk(putchunk("../x", "0", new byte[10])));
		assertFalse(Files.exists(outside));
		assertEquals(0, cloud.getNumberOfStoredChunks());
		assertEquals(free, cloud.getAvailableSpace());
		assertFalse(cloud.deleteFile(header("DELETE", "1.0", "7", "../x")));

		// RECLAIM leaves a file outside the backup folder alone, whatever chunk names it.
		Files.createDirectories(outside.getParent().resolveSibling("backup"));
		Files.write(Files.createDirectories(outside.getParent()).resolve("chk0"), new byte[10]);
		cloud.storeChunk(new Chunk(0, new byte[10], "../x", 1));
		cloud.freeUpSpace(0);
		assertTrue(Files.exists(outside));
	}

	@Test
	void aChunkStoredAgainIsChargedOnceAndDeleteRemovesTheFilesChunkFilesRecordsAndSpace() throws Exception {
		Cloud cloud = peer(904);
		long free = cloud.getAvailableSpace();
		// Charges in bytes: 900 for f:0, nothing for the same 900 again, and 100 more when it
		// grows to 1000. Then 500 for f:1 and 300 for g:0, which makes 1800 in all.
		assertTrue(cloud.storeChunk(putchunk("f", "0", new byte[900])));
		// A repeated PUTCHUNK is stored again but charged nothing more; a changed copy of the chunk
		// is charged only for the bytes it adds.
		assertTrue(cloud.storeChunk(putchunk("f", "0", new byte[900])));
		assertEquals(free - 900, cloud.getAvailableSpace());
		assertTrue(cloud.storeChunk(putchunk("f", "0", new byte[1000])));
		assertTrue(cloud.storeChunk(putchunk("f", "1", new byte[500])));
		assertTrue(cloud.storeChunk(putchunk("g", "0", new byte[300])));
		Path folder = Paths.get("../" + Peers.DATA + "/peers/peer904/backup/f");
		assertTrue(Files.exists(folder.resolve("chk1")));
		assertEquals(free - 1800, cloud.getAvailableSpace());

		// DELETE of f frees its 1000 + 500 bytes, leaving 300 charged. Stored chunks are keyed
		// "fileId:chunkNo", so only "g:0" remains.
		assertTrue(cloud.deleteFile(header("DELETE", "1.0", "7", "f")));
		assertFalse(Files.exists(folder));
		assertEquals(Set.of("g:0"), cloud.getStoredChunks().keySet());
		assertEquals(free - 300, cloud.getAvailableSpace());
	}

	@Test
	void loadFromDiskReadsWhatSaveToDiskWrote() throws Exception {
		Cloud cloud = peer(905);
		cloud.registerNumberOfFileChunks("f", 1);
		cloud.insertAwaitingStoreFile(header("PUTCHUNK", "1.0", "905", "f", "0", "1"));
		cloud.intrepertStoredMessage(header("STORED", "1.0", "7", "f", "0"));
		byte[] content = { 0, 1, 2, 0 };
		cloud.storeChunk(putchunk("g", "0", content));
		// Once saveToDisk returns, no .ser file may still be open in this JVM.
		cloud.saveToDisk();
		assertEquals(0, openStateFiles());

		// A new Cloud with the same id must see the chunk count, the STORED count and the
		// perceived degree. It must also see g's content with its zero bytes kept.
		Cloud again = new Cloud("905", "1.0");
		again.loadFromDisk();
		assertEquals(1, again.getNumberOfChunks("f"));
		assertEquals(1, again.getChunkCurrentRepDegree("f", "0"));
		assertEquals(1, again.getBackepUpChunkPerceivedRepDegree("f", 0));
		assertArrayEquals(content, again.getStoredChunks().get("g:0").getChunkContent());
	}
}
