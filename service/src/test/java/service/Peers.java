package service;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Runs peers of the real program, each through service.Peer's main in a JVM of its own, from one
 * working directory under target/jobs/<name>/, and service.Client's main in this JVM. The peers bind
 * in the RMI registry that this JVM creates on the default port. Multicast must stay on this
 * machine, so the peers only start where loopback is the sole network interface that is up, as in
 * the network namespace that the README sets up; elsewhere the job tests are skipped.
 */
final class Peers implements AutoCloseable {

	static final String DATA = "Project 1 -- Distributed Backup Service";

	private static Registry registry;

	final Path dir;
	private final String name;
	private final Path wd;
	private final int port;
	private final Map<String, Process> running = new HashMap<>();

	/** Peers named name + id, on ports port (MC), port + 1 (MDB) and port + 2 (MDR). */
	Peers(String name, int port) throws Exception {
		assumeTrue(onlyLoopback(), "peers send multicast: run the tests in a network namespace (see README)");
		this.name = name;
		this.port = port;
		dir = classes().getParent().resolve("jobs").resolve(name);
		deleteTree(dir);
		wd = Files.createDirectories(dir.resolve("wd"));
		synchronized (Peers.class) {
			if (registry == null)
				registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
		}
	}

	/** Starts the peers with these ids, under access points name + id, and waits until they are up. */
	void start(int... ids) throws Exception {
		for (int id : ids)
			launch(id, name + id);
		for (int id : ids)
			awaitUp(name + id);
	}

	/** Stops peer id and starts it again under another access point, since the old one stays bound. */
	void restart(int id, String ap) throws Exception {
		stop(name + id);
		launch(id, ap);
		awaitUp(ap);
	}

	private void launch(int id, String ap) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.rmi.server.hostname=127.0.0.1", "-cp", classes().toString(), "service.Peer", Integer.toString(id), "1.0",
				ap, "224.0.0.1", Integer.toString(port), "224.0.0.2", Integer.toString(port + 1), "224.0.0.3",
				Integer.toString(port + 2));
		pb.directory(wd.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(ap + ".log").toFile());
		running.put(ap, pb.start());
	}

	private void awaitUp(String ap) throws InterruptedException {
		await("peer " + ap + " to start", 20, () -> log(ap).contains("Channels activated"));
	}

	void stop(String ap) throws InterruptedException {
		running.get(ap).destroy();
		running.get(ap).waitFor();
	}

	/** What the peer under this access point has printed so far. */
	String log(String ap) {
		try {
			return Files.readString(dir.resolve(ap + ".log"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs the client against the peer under this access point and returns what it printed. */
	String client(String ap, String... operation) {
		String[] args = new String[operation.length + 1];
		args[0] = "127.0.0.1:" + ap;
		System.arraycopy(operation, 0, args, 1, operation.length);
		return capture(() -> Client.main(args));
	}

	Path file(String fileName, byte[] content) throws IOException {
		return Files.write(dir.resolve(fileName), content);
	}

	Path chunk(int id, String fileId, int chunkNo) {
		return dir.resolve(DATA + "/peers/peer" + id + "/backup/" + fileId + "/chk" + chunkNo);
	}

	Path restored(int id, String fileName) {
		return dir.resolve(DATA + "/peers/peer" + id + "/restored/" + fileName);
	}

	@Override
	public void close() throws InterruptedException {
		for (String ap : running.keySet())
			stop(ap);
	}

	/** What runs here prints on System.out and System.err, returned as one string. */
	static synchronized String capture(Runnable r) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream to = new PrintStream(bytes, true);
		System.setOut(to);
		System.setErr(to);
		try {
			r.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bytes.toString();
	}

	static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** Random bytes with zero bytes at the start, around the first chunk edge and at the end. */
	static byte[] binary(int size) {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Arrays.fill(data, 0, 5, (byte) 0);
		Arrays.fill(data, 63990, 64010, (byte) 0);
		Arrays.fill(data, size - 7, size, (byte) 0);
		return data;
	}

	static void deleteTree(Path root) throws IOException {
		if (Files.exists(root))
			try (Stream<Path> paths = Files.walk(root)) {
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
	}

	private static Path classes() throws Exception {
		return Paths.get(Peer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	private static boolean onlyLoopback() throws SocketException {
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
			if (i.isUp() && !i.isLoopback())
				return false;
		return true;
	}
}
