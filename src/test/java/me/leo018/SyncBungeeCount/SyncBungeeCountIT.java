/*
 * Starts target/SyncBungeeCount.jar inside a separate JVM that runs the net.md_5.bungee.BungeeCord
 * console host. It then drives the host through its stdin and checks the results in the host's
 * output and in the SyncBungeeCounter table. setUp gives each test a fresh temp folder and an
 * empty database, and start launches the host there. A daemon thread copies everything the host
 * prints into the shared output buffer. The plug-in works on its own threads, so tests poll the
 * buffer or the table against deadlines instead of asserting at once. tearDown kills any host
 * still running and closes the connection.
 */
package me.leo018.SyncBungeeCount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs target/SyncBungeeCount.jar from a plugins folder in the stand-in proxy host (stubs/), a
 * child process, against the local MariaDB in the database SyncBungeeCountTest.
 */
public class SyncBungeeCountIT {
	private static final String URL = "jdbc:mysql://127.0.0.1:3306/";
	/**
	 * The trailing newline must be in the match, so a partly read line such as "Players online: 1"
	 * is not parsed as 1 before its "2\n" arrives.
	 */
	private static final Pattern PLAYERS_ONLINE = Pattern.compile("Players online: (\\d+)\\n");

	/**
	 * A StringBuffer is used because the reader thread appends while the test thread reads, and
	 * its methods are synchronized.
	 */
	private final StringBuffer output = new StringBuffer();
	private Connection db;
	private File dir;
	private Process host;

	@Before
	public void setUp() throws Exception {
		try(Connection server = DriverManager.getConnection(URL, "root", "")) {
			server.createStatement().execute("CREATE DATABASE IF NOT EXISTS SyncBungeeCountTest");
		}
		db = DriverManager.getConnection(URL + "SyncBungeeCountTest", "root", "");
		// Each test starts without the table, so any row found later was written by the plug-in or
		// by insertRow.
		db.createStatement().execute("DROP TABLE IF EXISTS SyncBungeeCounter");
		dir = Files.createTempDirectory("host").toFile();
		new File(dir, "plugins/SyncBungeeCount").mkdirs();
		// The jar must already be built; if it is missing, the copy throws and every test fails in
		// setUp.
		Files.copy(Paths.get("target/SyncBungeeCount.jar"), new File(dir, "plugins/SyncBungeeCount.jar").toPath());
	}

	@After
	public void tearDown() throws SQLException {
		// host is null when a test never reached start, so this check avoids a
		// NullPointerException.
		if(host != null) { host.destroyForcibly(); }
		db.close();
	}

	@Test
	public void firstStartWritesDefaultsAndStaysIdle() throws Exception {
		// A null password writes no config.yml, so the plug-in finds no configuration and writes
		// its defaults.
		start(null);
		send("players 5");
		// With the ping listener registered, the answer would be the shared sum, 0 before any sync.
		assertEquals(5, ping());
		assertTrue(output.toString().contains("[SyncBungeeCount] Check the config.yml!"));
		assertEquals("MySQL:\n  Host: 127.0.0.1\n  Port: 3306\n  Database: SyncBungeeCount\n  User: root\n  Password: password\n",
				new String(Files.readAllBytes(new File(dir, "plugins/SyncBungeeCount/config.yml").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void configuredStartSumsLiveRowsAndFallsBackToTheLocalCount() throws Exception {
		// An empty password matches the root login with "" that setUp itself uses.
		start("");
		send("players 5");
		waitForRows("OnlineCount = 5", 1);
		insertRow("otherproxy", 7, System.currentTimeMillis());
		// This row is 60 s old, so the expected sum is 5 + 7 = 12; counting the stale row as well
		// would give 112.
		insertRow("oldproxy", 100, System.currentTimeMillis() - 60000L);
		pingUntil(12);
		waitForRows("Server = 'oldproxy'", 0);
		// The two rows left are this proxy's own row and otherproxy.
		assertEquals(2, rows("TRUE"));
		// Without the table the plug-in's reads fail, and the answer must fall back to the local
		// count of 5.
		db.createStatement().execute("DROP TABLE SyncBungeeCounter");
		pingUntil(5);
	}

	@Test
	public void ownRowDeletedByHandComesBack() throws Exception {
		start("");
		waitForRows("TRUE", 1);
		db.createStatement().executeUpdate("DELETE FROM SyncBungeeCounter");
		waitForRows("TRUE", 1);
	}

	@Test
	public void wrongPasswordPrintsFailureAndMakesNoRow() throws Exception {
		start("wrong");
		waitFor("[SyncBungeeCount] MySQL connection failure!");
		assertFalse(db.createStatement().executeQuery("SHOW TABLES LIKE 'SyncBungeeCounter'").next());
	}

	@Test
	public void failedConnectIsTriedAgainUntilTheDatabaseExists() throws Exception {
		db.createStatement().execute("DROP DATABASE SyncBungeeCountTest");
		start("");
		waitFor("[SyncBungeeCount] MySQL connection failure!");
		db.createStatement().execute("CREATE DATABASE SyncBungeeCountTest");
		// Dropping the database leaves this connection with no current database, so USE is needed
		// before the unqualified table name in rows works again.
		db.createStatement().execute("USE SyncBungeeCountTest");
		waitForRows("TRUE", 1);
	}

	@Test
	public void endDeletesOnlyThisProxysRow() throws Exception {
		start("");
		waitForRows("TRUE", 1);
		insertRow("otherproxy", 7, System.currentTimeMillis());
		send("end");
		// waitFor returns false if the host has not exited within 10 s, which fails the test.
		assertTrue(host.waitFor(10, TimeUnit.SECONDS));
		assertEquals(1, rows("Server = 'otherproxy'"));
		assertEquals(1, rows("TRUE"));
	}

	private void start(String password) throws IOException {
		if(password != null) {
			// The password is quoted so that an empty one is read as the YAML empty string rather
			// than as null.
			Files.write(new File(dir, "plugins/SyncBungeeCount/config.yml").toPath(), Arrays.asList("MySQL:", "  Host: 127.0.0.1",
					"  Port: 3306", "  Database: SyncBungeeCountTest", "  User: root", "  Password: '" + password + "'"));
		}
		// The child reuses this JVM's classpath, so it can load the host classes and the JDBC
		// driver; its working directory makes "plugins" resolve inside dir.
		host = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"net.md_5.bungee.BungeeCord").directory(dir).redirectErrorStream(true).start();
		InputStream in = host.getInputStream();
		Thread reader = new Thread(() -> {
			try {
				for(int c; (c = in.read()) != -1;) { output.append((char) c); }
			} catch(IOException ex) { }
		});
		// As a daemon thread, a reader blocked on read cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	private void send(String line) throws IOException {
		// The host reads its console with readLine, so each command needs the newline, and the
		// flush pushes it through the buffered pipe.
		host.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		host.getOutputStream().flush();
	}

	private void waitFor(String text) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000L;
		while(!output.toString().contains(text)) {
			assertTrue("no '" + text + "' in:\n" + output, System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}

	/** Sends "ping" and returns the players online of the host's answer. */
	private int ping() throws Exception {
		// Only text printed after this ping is searched, so the answer to an earlier ping is never
		// taken.
		int from = output.length();
		send("ping");
		long deadline = System.currentTimeMillis() + 10000L;
		Matcher answer;
		while(!(answer = PLAYERS_ONLINE.matcher(output.substring(from))).find()) {
			assertTrue("no ping answer in:\n" + output, System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
		return Integer.parseInt(answer.group(1));
	}

	private void pingUntil(int expected) throws Exception {
		long deadline = System.currentTimeMillis() + 15000L;
		int online;
		// Each ping can wait up to 10 s on its own, so the 15 s deadline is checked only between
		// pings.
		while((online = ping()) != expected) {
			assertTrue("ping answered " + online + ", not " + expected, System.currentTimeMillis() < deadline);
			Thread.sleep(500);
		}
	}

	private void insertRow(String server, int count, long lastUpdate) throws SQLException {
		PreparedStatement ps = db.prepareStatement("INSERT INTO SyncBungeeCounter (Server, OnlineCount, LastUpdate) VALUES (?, ?, ?)");
		ps.setString(1, server);
		ps.setInt(2, count);
		ps.setLong(3, lastUpdate);
		ps.executeUpdate();
	}

	private int rows(String where) throws SQLException {
		// where is pasted in as raw SQL, so callers pass fixed conditions such as "TRUE".
		ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM SyncBungeeCounter WHERE " + where);
		rs.next();
		return rs.getInt(1);
	}

	/** Waits until the table exists and holds the expected number of matching rows. */
	private void waitForRows(String where, int expected) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000L;
		// found stays at -1 when every query failed because the table was missing, and the final
		// assertEquals then reports -1.
		int found = -1;
		while(System.currentTimeMillis() < deadline) {
			try {
				if((found = rows(where)) == expected) { return; }
			} catch(SQLException missingTable) { }
			Thread.sleep(200);
		}
		assertEquals(expected, found);
	}
}
