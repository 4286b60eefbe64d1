/*
 * Runs the packaged client jar as a separate java process against stubs/UpdateServer.java, with
 * user.home pointed at a temporary folder. It then checks the client's console output and the
 * cache files it writes. The tests share static state and must run in @Order: the first start
 * fills tmp/home/.client_cache and later tests reuse it. Tests 3 and 6 rewrite the served
 * fileversions.dat, and test 6 expects raw.zip already at 1.1. run kills the process it starts;
 * ours and awaitProcess find restarted clients, and stopEverything kills them and the server.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The packaged client, run as users run it, against the update-server stand-in in stubs/, with
 * a temporary home. Needs a display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class UpdaterIT {
	/**
	 * Copies go to app and web, and the server serves this jar as newclient.jar, so the replaced
	 * client must match it byte for byte.
	 */
	static final Path JAR = Path.of("target", "Client V22.2.jar").toAbsolutePath();
	@TempDir
	static Path tmp;
	static Path app, server, cache;
	static String updates;
	static Process updateServer;

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			// Port 0 lets the system choose a free port; the socket is closed again, so the port
			// is free but not held.
			return socket.getLocalPort();
		}
	}

	@BeforeAll
	static void startTheServer() throws Exception {
		app = Files.createDirectories(tmp.resolve("app"));
		Files.copy(JAR, app.resolve("Client V22.2.jar"));
		server = Files.createDirectories(tmp.resolve("server"));
		for (String name : List.of("fileversions.dat", "main.zip", "sprites.zip", "raw.zip"))
			Files.copy(Path.of("stubs", "updates", name), server.resolve(name));
		cache = tmp.resolve("home").resolve(".client_cache");
		int port = freePort();
		updates = "http://127.0.0.1:" + port + "/";
		updateServer = new ProcessBuilder("java", "stubs/UpdateServer.java", server.toString(), JAR.toString(), String.valueOf(port))
				.redirectErrorStream(true).start();
		// The server prints this line only after it has bound its port, so no test connects
		// earlier; an exception printed first fails this check.
		assertTrue(new BufferedReader(new InputStreamReader(updateServer.getInputStream())).readLine().startsWith("Serving"));
	}

	@AfterAll
	static void stopEverything() {
		updateServer.destroyForcibly();
		for (ProcessHandle process : ours())
			process.destroyForcibly();
	}

	/** The clients started from the temporary folder. */
	static List<ProcessHandle> ours() {
		// Matches the temporary path on the command line and leaves out the server, whose
		// arguments also contain that path.
		return ProcessHandle.allProcesses().filter(p -> p.pid() != updateServer.pid() && p.info().commandLine().orElse("").contains(tmp.toString())).toList();
	}

	/** Runs command with the temporary home; its output up to a line holding until, or to its end. */
	static String run(String updateUrl, String home, String until, String... command) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("UPDATE_SERVER", updateUrl);
		// Child processes inherit the environment, so clients that a client restarts also read
		// this option and use the same temporary home.
		builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + tmp.resolve(home));
		Process process = builder.start();
		StringBuilder output = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			// The empty loop only reads: it stops once the gathered output contains until, or at
			// the end of the stream when until never appears.
			for (String line; (line = in.readLine()) != null && !output.append(line).append('\n').toString().contains(until);) {
			}
		}
		// This kills only the started process; any client it spawned keeps running until the test
		// or stopEverything kills it.
		process.destroyForcibly().waitFor();
		return output.toString();
	}

	static String client(String updateUrl, String until) throws Exception {
		return run(updateUrl, "home", until, "java", "-jar", app.resolve("Client V22.2.jar").toString());
	}

	static Optional<ProcessHandle> awaitProcess(String argument) throws Exception {
		// 300 tries 100 ms apart give up after about 30 s, within the 90 s timeout.
		for (int tries = 0; tries < 300; tries++) {
			Optional<ProcessHandle> found = ours().stream().filter(p -> p.info().commandLine().orElse("").contains(argument)).findFirst();
			if (found.isPresent())
				return found;
			Thread.sleep(100);
		}
		return Optional.empty();
	}

	static List<String> versions(String home) throws Exception {
		// One version per line; the third line belongs to raw.zip, as test 3 shows.
		return Files.readAllLines(tmp.resolve(home).resolve(".client_cache/fileversions.dat"));
	}

	@Test
	@Order(1)
	void firstStartDownloadsTheCacheAndReplacesTheClient() throws Exception {
		// This marker never appears, so the read runs to the end of the output.
		String output = client(updates, "no line ends the first run");
		for (String archive : List.of("main.zip", "sprites.zip", "raw.zip", "jar.zip"))
			assertTrue(output.contains("Finished downloading " + archive), output);
		// newclient.jar copies itself over Client V22.2.jar and starts that
		ProcessHandle restarted = awaitProcess("jarName=newclient.jar").orElseThrow();
		restarted.destroyForcibly();
		// The jar that jar.zip delivered has replaced the copy in app.
		assertArrayEquals(Files.readAllBytes(JAR), Files.readAllBytes(app.resolve("Client V22.2.jar")));
		assertEquals(List.of("1.0", "1.0", "1.0", "1.0"), versions("home"));
		for (String file : List.of("config.zip", "models/0.dat", "sprites/sprites.dat", "sounds.dat"))
			assertTrue(Files.exists(cache.resolve(file)), file);
	}

	@Test
	@Order(2)
	void laterStartDownloadsNothingAndLoads() throws Exception {
		String output = client(updates, "100% Loading complete");
		// The cached versions equal the served ones, so no download line appears.
		assertFalse(output.contains("Downloading"), output);
		assertTrue(output.contains("Loading sounds"), output);
	}

	@Test
	@Order(3)
	void aNewerArchiveIsTheOnlyOneFetched() throws Exception {
		// Only raw.zip's version goes up.
		Files.writeString(server.resolve("fileversions.dat"), "1.0\n1.0\n1.1\n1.0\n");
		String output = client(updates, "no line ends a restarting run");
		assertTrue(output.contains("Finished downloading raw.zip"), output);
		assertFalse(output.contains("main.zip") || output.contains("sprites.zip") || output.contains("jar.zip"), output);
		assertEquals(List.of("1.0", "1.0", "1.1", "1.0"), versions("home"));
		// Kills the restarted client so it does not keep running into later tests.
		awaitProcess("-jar").orElseThrow().destroyForcibly();
	}

	@Test
	@Order(4)
	void unreachableServerLeavesTheLocalCache() throws Exception {
		// Nothing listens on a port that was just freed, so the update fails and the client still
		// loads from its existing cache.
		String output = client("http://127.0.0.1:" + freePort() + "/", "100% Loading complete");
		assertTrue(output.contains("Update failed"), output);
	}

	@Test
	@Order(5)
	void webClientAsksTheBrowserToReload() throws Exception {
		Path web = Files.createDirectories(tmp.resolve("web"));
		Files.copy(JAR, web.resolve("webclient.jar"));
		String output = run(updates, "webhome", "showDocument", "java", "stubs/AppletHost.java", web.resolve("webclient.jar").toString(),
				"http://127.0.0.1/play.html");
		// AppletHost prints the URL and target it is given; _self reloads the same page after the
		// client has updated webhome's cache.
		assertTrue(output.contains("showDocument http://127.0.0.1/play.html _self"), output);
		assertTrue(Files.exists(tmp.resolve("webhome/.client_cache/sounds.dat")));
		// Starting from an empty home, the web client records the served versions as test 3 left
		// them.
		assertEquals(List.of("1.0", "1.0", "1.1", "1.0"), versions("webhome"));
	}

	@Test
	@Order(6)
	void aFailedDownloadOrExtractionRecordsNothing() throws Exception {
		// main.zip's version goes up, but its file is removed, so the server answers 404.
		Files.writeString(server.resolve("fileversions.dat"), "1.1\n1.0\n1.1\n1.0\n");
		byte[] archive = Files.readAllBytes(server.resolve("main.zip"));
		Files.delete(server.resolve("main.zip"));
		assertTrue(client(updates, "100% Loading complete").contains("Update failed"));
		// Nothing is recorded, so main.zip stays at 1.0.
		assertEquals(List.of("1.0", "1.0", "1.1", "1.0"), versions("home"));
		// cut inside an entry's data
		Files.write(server.resolve("main.zip"), Arrays.copyOf(archive, 300));
		// A 300-byte cut of the zip downloads but cannot be extracted, and the versions again stay
		// as they were.
		assertTrue(client(updates, "100% Loading complete").contains("Update failed"));
		assertEquals(List.of("1.0", "1.0", "1.1", "1.0"), versions("home"));
	}
}
