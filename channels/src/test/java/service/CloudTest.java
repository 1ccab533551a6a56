package service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import channels.Message;
import channels.MessageHeader;

/** This module's copy of Cloud; each test is a peer of its own id, beside the tests' working directory. */
class CloudTest {

	/** How many of the files that this JVM holds open are saved state. */
	private static long openStateFiles() throws IOException {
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
	void buildFileWritesTheRecoveredChunksAsTheyWereReceived() throws Exception {
		Cloud cloud = new Cloud("921", "1.0");
		byte[] content = { 0, 1, 2, 0 };
		cloud.storeRestoreChunk(new Message(new MessageHeader(new String[] { "CHUNK", "1.0", "7", "f", "0" }), content));
		cloud.buildFile("f", 1, "f.bin");
		assertArrayEquals(content, Files.readAllBytes(Paths.get("../Project 1 -- Distributed Backup Service/peers/peer921/restored/f.bin")));
	}

	@Test
	void saveToDiskClosesWhatItWritesAndLoadFromDiskReadsIt() throws Exception {
		Cloud cloud = new Cloud("922", "1.0");
		cloud.registerNumberOfFileChunks("f", 3);
		cloud.saveToDisk();
		assertEquals(0, openStateFiles());

		Cloud again = new Cloud("922", "1.0");
		again.loadFromDisk();
		assertEquals(3, again.getNumberOfChunks("f"));
	}
}
