/*
 * Checks that FileChunker cuts a file into chunks of at most 64000 bytes, numbered from "0", with
 * their bytes unchanged. It includes a file that divides exactly and an empty file.
 */
package service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FileChunkerTest {

	private static List<Chunk> chunks(byte[] data) throws Exception {
		// Each call overwrites chunker/file.bin under the working directory before chunking it.
		Path file = Files.write(Files.createDirectories(Paths.get("chunker")).resolve("file.bin"), data);
		return new FileChunker(file.toString(), 1).getChunks();
	}

	@Test
	void aFileIsCutIntoChunksOfAtMost64000BytesKeptAsTheyAre() throws Exception {
		// 150000 bytes cut into 64000 + 64000 + 22000. Math.min below stops the last slice at
		// 150000.
		byte[] data = Peers.binary(150000);
		List<Chunk> chunks = chunks(data);
		assertEquals(3, chunks.size());
		for (int n = 0; n < 3; n++) {
			assertEquals(Integer.toString(n), chunks.get(n).getChunkNumber());
			assertArrayEquals(Arrays.copyOfRange(data, n * 64000, Math.min(150000, (n + 1) * 64000)), chunks.get(n).getChunkContent());
		}

		// 128000 is exactly two chunks, with no empty third chunk after them, and an empty file
		// gives no chunks at all.
		List<Chunk> exact = chunks(Peers.binary(128000));
		assertEquals(2, exact.size());
		assertEquals(64000, exact.get(1).getChunkSize());
		assertEquals(0, chunks(new byte[0]).size());
	}
}
