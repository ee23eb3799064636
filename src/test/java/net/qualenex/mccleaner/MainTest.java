/*
 * Runs McCleaner end to end inside StandInServer, using the working directory as the server
 * folder. Each test writes files under plugins, logs and world, feeds console lines through run,
 * and then checks the captured output and the files left on disk. setUp deletes those folders and
 * resets both service URLs before every test. This matters because files and system properties
 * would otherwise carry over between tests. Tests that need an update or statistics server start
 * WebService on a free port and point the matching property at it.
 */
package net.qualenex.mccleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.bukkit.StandInServer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jnbt.CompoundTag;
import org.jnbt.LongTag;
import org.jnbt.NBTOutputStream;
import org.jnbt.Tag;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.WebService;

/** Runs McCleaner in the stand-in server, in the folder target/server. */
public class MainTest {

	/**
	 * The messages.yml prefix "&7[&6McCleaner&7]" with each & code turned into a section sign,
	 * followed by the space the plug-in puts after it.
	 */
	static final String PREFIX = "§7[§6McCleaner§7] ";
	/**
	 * Milliseconds in one day, 24 * 60 * 60 * 1000, used to backdate lastPlayed.
	 */
	static final long DAY = 86400000L;

	/**
	 * System properties live for the whole JVM, and some tests point them at a WebService port, so
	 * they are reset here. Deleting plugins also removes McCleaner's config and messages, so each
	 * test starts from the defaults.
	 */
	@Before
	public void setUp() {
		for (String dir : new String[] {"plugins", "logs", "world"}) {
			FileUtils.deleteQuietly(new File(dir));
		}
		// Nothing listens on port 1, so no test reaches a real server.
		System.setProperty("mccleaner.updater.url", "http://127.0.0.1:1/?resource=");
		System.setProperty("mccleaner.metrics.url", "http://127.0.0.1:1/");
	}

	/** Starts the server, runs the console lines ("enable" enables McCleaner), stops it and returns what it printed. */
	static String run(String... lines) throws Exception {
		// Captures everything the server, the plug-in and the players print until the finally
		// block restores the console.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			// Clears the commands, worlds, players, listeners and scheduler, so each run is a
			// fresh server over the same folders.
			StandInServer.start("world");
			for (String line : lines) {
				if (line.equals("enable")) {
					// A new Main each time, so a second enable in one test reads the files that
					// the earlier run left.
					StandInServer.enable(new Main());
				} else {
					StandInServer.line(line);
				}
			}
			// stop waits for tasks that are due or running, such as the first statistics
			// submission, so their output is captured before run returns.
			StandInServer.line("stop");
		} finally {
			System.setOut(console);
		}
		return out.toString("UTF-8");
	}

	static void write(String path, String text) throws Exception {
		FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8);
	}

	/**
	 * Writes a gzipped NBT file whose root compound holds bukkit.lastPlayed, the age that the
	 * cleaning tests rely on.
	 */
	static void playerFile(UUID uuid, long lastPlayed) throws Exception {
		new File("world/playerdata").mkdirs();
		Tag bukkit = new CompoundTag("bukkit", Collections.<String, Tag>singletonMap("lastPlayed", new LongTag("lastPlayed", lastPlayed)));
		NBTOutputStream out = new NBTOutputStream(new GZIPOutputStream(new FileOutputStream("world/playerdata/" + uuid + ".dat")));
		out.writeTag(new CompoundTag("", Collections.singletonMap("bukkit", bukkit)));
		out.close();
	}

	/**
	 * The version from the plugin.yml on the test classpath, used to build a matching or a newer
	 * version for the update server.
	 */
	static String version() {
		return new Main().getDescription().getVersion();
	}

	@Test
	public void enableWritesConfigAndMessagesAndKeepsValues() throws Exception {
		// With no files present, enabling must create config.yml with its header comment, and
		// messages.yml.
		run("enable");
		String config = FileUtils.readFileToString(new File("plugins/McCleaner/config.yml"), StandardCharsets.UTF_8);
		assertTrue(config.startsWith("# You can use our config generator"));
		YamlConfiguration cfg = YamlConfiguration.loadConfiguration(new File("plugins/McCleaner/config.yml"));
		assertEquals(90, cfg.getInt("clean.logs.olderThan"));
		assertEquals(365, cfg.getInt("clean.playerdata.olderThan"));
		assertTrue(cfg.getBoolean("updater.notifyOnJoin"));
		assertEquals("[plugins/Essentials/userdata/%uuid%.yml, plugins/PerWorldInventory/data/%uuid%]", cfg.getString("clean.playerdata.other"));
		assertEquals("&7[&6McCleaner&7]", YamlConfiguration.loadConfiguration(new File("plugins/McCleaner/messages.yml")).getString("prefix"));

		// ConfigManager.addDefault only fills paths that are absent, so 30 must survive the next
		// enable and the header must still lead the file.
		write("plugins/McCleaner/config.yml", config.replace("olderThan: 90", "olderThan: 30"));
		run("enable");
		config = FileUtils.readFileToString(new File("plugins/McCleaner/config.yml"), StandardCharsets.UTF_8);
		assertTrue(config.startsWith("# You can use our config generator"));
		assertTrue(config.contains("olderThan: 30"));
	}

	@Test
	public void helpShowsEditedMessagesAndUnknownSubCommandsAreNamed() throws Exception {
		write("plugins/McCleaner/messages.yml", "commands:\n  help:\n    heading: '&aHeading %prefix%'\n");
		String out = run("enable", "mccleaner", "McCleaner help", "mccleaner nope");
		assertTrue(out.contains("§aHeading " + PREFIX.trim() + "\n§6/mccleaner size §f- §7Calculates and shows the server folder size\n"));
		assertTrue(out.contains("§6/McCleaner clean §f- §7Cleans the server with the settings set in the config\n"));
		assertTrue(out.contains(PREFIX + "This command is unknown. Type §6/mccleaner help §7for help."));
	}

	@Test
	public void sizeShowsEachFolderInItsUnit() throws Exception {
		// 1536 NUL characters take 1536 bytes in UTF-8, and 1536 / 1024 gives 1.50 KB.
		write("logs/latest.log", new String(new char[1536]));
		// 3 * 1024 * 1024 bytes give 3.00 MB.
		write("world/region.mca", new String(new char[3 * 1024 * 1024]));
		new File("plugins").mkdirs();
		RandomAccessFile big = new RandomAccessFile("plugins/big.bin", "rw");
		big.setLength(10L << 30); // sparse: takes no room on disk
		big.close();
		String out = run("enable", "mccleaner size");
		assertTrue(out.contains("§7- The server logs occupy §61.50 KB"));
		assertTrue(out.contains("§7- The loaded worlds occupy §63.00 MB"));
		assertTrue(out.contains("§7- The server plugins occupy §610.00 GB"));
		// 10 GB plus 3 MB and 1.5 KB is about 10.0029 GB, which is still 10.00 at two decimals.
		assertTrue(out.contains(PREFIX + "The entire server occupy §610.00 GB"));
	}

	@Test
	public void cleanRemovesOldLogsAndOldOfflinePlayers() throws Exception {
		// Only playerdata cleaning is switched on; the 90 and 365 day limits come from the
		// defaults.
		write("plugins/McCleaner/config.yml", "clean:\n  playerdata:\n    enable: true\n");
		LocalDate cutoff = LocalDate.now().minusDays(90);
		// The logs are dated one day before, on and after the 90-day cutoff. Only the first is
		// expected to go, so a log exactly 90 days old stays.
		for (LocalDate day : new LocalDate[] {cutoff.minusDays(1), cutoff, cutoff.plusDays(1)}) {
			write("logs/" + day + "-1.log.gz", "");
		}
		UUID old = UUID.randomUUID();
		UUID recent = UUID.randomUUID();
		// The same offline-mode UUID that StandInServer gives "Ann", so her file is kept while she
		// is online despite being 400 days old.
		UUID online = UUID.nameUUIDFromBytes("OfflinePlayer:Ann".getBytes(StandardCharsets.UTF_8));
		playerFile(old, System.currentTimeMillis() - 400 * DAY);
		playerFile(recent, System.currentTimeMillis() - DAY);
		playerFile(online, System.currentTimeMillis() - 400 * DAY);
		// A leftover .dat.tmp beside a recent player's file is expected to be removed even though
		// that player is kept.
		write("world/playerdata/" + recent + ".dat.tmp", "");
		String unreadable = "world/playerdata/" + UUID.randomUUID() + ".dat";
		// An empty .dat can't be read as NBT; it is expected to stay.
		write(unreadable, "");
		write("world/stats/" + old + ".json", "");
		// These follow the clean.playerdata.other patterns with %uuid% filled in. The
		// PerWorldInventory entry is a folder and goes as a whole.
		write("plugins/Essentials/userdata/" + old + ".yml", "");
		write("plugins/PerWorldInventory/data/" + old + "/inventory.json", "");

		String out = run("enable", "join Ann", "mccleaner clean");
		assertTrue(out.contains(PREFIX + "Please wait while the server gets cleaned..."));
		assertTrue(out.contains(PREFIX + "The cleaning was successful, §61 log §7and §62 playerdata §7have been deleted."));
		assertFalse(new File("logs/" + cutoff.minusDays(1) + "-1.log.gz").exists());
		assertTrue(new File("logs/" + cutoff + "-1.log.gz").exists());
		assertTrue(new File("logs/" + cutoff.plusDays(1) + "-1.log.gz").exists());
		for (String gone : new String[] {"world/playerdata/" + old + ".dat", "world/playerdata/" + recent + ".dat.tmp", "world/stats/" + old + ".json",
				"plugins/Essentials/userdata/" + old + ".yml", "plugins/PerWorldInventory/data/" + old}) {
			assertFalse(gone, new File(gone).exists());
		}
		assertTrue(new File("world/playerdata/" + recent + ".dat").exists());
		assertTrue(new File("world/playerdata/" + online + ".dat").exists());
		assertTrue(new File(unreadable).exists());
	}

	@Test
	public void playersNeedPermissionsAndTheConsoleNone() throws Exception {
		// Bob holds only mccleaner.size and Eve holds no permission, while the console needs none.
		String out = run("enable", "join Bob mccleaner.size", "as Bob mccleaner clean", "as Bob mccleaner size", "join Eve", "as Eve mccleaner size");
		assertTrue(out.contains("[Bob] " + PREFIX + "§cYou don't have permissions to use this command."));
		// No "Please wait" shows that the refused clean never started.
		assertFalse(out.contains("Please wait"));
		assertTrue(out.contains("[Bob] " + PREFIX + "The entire server occupy"));
		assertTrue(out.contains("[Eve] " + PREFIX + "§cYou don't have permissions to use this command."));
	}

	@Test
	public void autoCleanAnnouncesRemovalsOnlyToPermittedPlayersAndTheConsole() throws Exception {
		write("plugins/McCleaner/config.yml", "autoclean:\n  enable: true\n");
		write("logs/2001-01-01-1.log.gz", "");
		write("logs/2001-01-01-2.log.gz", "");
		// The players join before enable so that the automatic clean's notice can reach them. Only
		// Ann holds mccleaner.notifyonsuccess.
		String out = run("join Ann mccleaner.notifyonsuccess", "join Ben", "enable");
		String message = PREFIX + "The cleaning was successful, §62 logs §7and §60 playerdata §7have been deleted.";
		assertTrue(out.contains("[Ann] " + message));
		// The console copy has no "[name] " in front.
		assertTrue(out.contains("\n" + message));
		assertFalse(out.contains("[Ben]"));
		assertFalse(new File("logs/2001-01-01-1.log.gz").exists());

		// The second run finds the old logs already gone, so no success notice is expected.
		assertFalse(run("join Ann mccleaner.notifyonsuccess", "enable").contains("The cleaning was successful"));
	}

	@Test
	public void newerVersionIsAnnouncedAtEnableAndToPermittedPlayersOnJoin() throws Exception {
		// Port 0 lets the system pick a free port. Updater counts any version other than the
		// running one as an update, so appending ".1" is enough.
		HttpServer server = WebService.start("0", "23744=" + version() + ".1");
		System.setProperty("mccleaner.updater.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/?resource=");
		try {
			String out = run("enable", "join Ann mccleaner.notifyonupdate", "join Ben");
			assertTrue(out.contains("[McCleaner] An update is available at: https://www.spigotmc.org/resources/23744/\n"));
			assertTrue(out.contains("[Ann] " + PREFIX + "An update is available at: https://www.spigotmc.org/resources/23744/"));
			assertFalse(out.contains("[Ben]"));
		} finally {
			// Stopped in finally so that a failing assertion doesn't leave the server bound.
			server.stop(0);
		}
	}

	@Test
	public void sameVersionOrNoUpdateServerGivesNoNotice() throws Exception {
		// Port 1 from setUp makes the update check fail, which must give no notice. The second run
		// then tests an answer equal to the running version.
		String out = run("enable", "join Ann mccleaner.notifyonupdate", "mccleaner help");
		// Shows that output was captured at all, so the final assertFalse can't pass on empty
		// output.
		assertTrue(out.contains("Available commands:"));
		HttpServer server = WebService.start("0", "23744=" + version());
		System.setProperty("mccleaner.updater.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/?resource=");
		try {
			out += run("enable", "join Ann mccleaner.notifyonupdate");
		} finally {
			server.stop(0);
		}
		assertFalse(out.contains("An update is available"));
	}

	@Test
	public void enableSubmitsUsageStatistics() throws Exception {
		HttpServer server = WebService.start("0");
		System.setProperty("mccleaner.metrics.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			// Ann joins before enable, so players=1. The first submission runs with no delay, and
			// stop waits for it.
			assertTrue(run("join Ann", "enable").contains("submission: name=McCleaner&version=" + version() + "&players=1\n"));
		} finally {
			server.stop(0);
		}
	}
}
