package channels;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import service.Chunk;
import service.Cloud;

/** This module's copy of the control channel, listening on a group that stays on loopback. */
class ControlChannelTest {

	/** Sends the header every 100 ms, for at most 5 s, until the condition holds. */
	private static boolean sendUntil(Cloud cloud, String[] header, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			cloud.sendHeader(new MessageHeader(header));
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	@Test
	void aMessageThatFailsToBeHandledLeavesTheChannelListening() throws Exception {
		// Multicast must stay on this machine: as the job tests, this runs only where loopback is the
		// sole network interface that is up.
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
			assumeTrue(!i.isUp() || i.isLoopback(), "sends multicast: run the tests in a network namespace (see README)");

		Cloud cloud = new Cloud("931", "1.0");
		cloud.createControlRoom("224.0.0.1", "8201");
		// This peer backed f up but awaits no STORED for it, so a STORED for f fails to be handled.
		cloud.registerNumberOfFileChunks("f", 1);
		cloud.storeChunk(new Chunk(0, new byte[1], "g", 1));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			cloud.controlRoom.start();
			assertTrue(sendUntil(cloud, new String[] { "STORED", "1.0", "2", "f", "0" }, () -> printed.toString().contains("MC 931 ERROR")));
			assertTrue(sendUntil(cloud, new String[] { "DELETE", "1.0", "2", "g" }, () -> cloud.getStoredChunks().isEmpty()));
		} finally {
			System.setOut(out);
		}
	}
}
