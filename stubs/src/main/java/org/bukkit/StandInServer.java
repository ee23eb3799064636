// Stand-in for the host server (not a Minecraft server). Started in a server folder as
// java -jar bukkit-standin.jar [WORLD...] (default world: world), it loads each jar in plugins/
// by its plugin.yml, enables it, then reads console lines:
//   [/]COMMAND ARGS...          the console runs a plug-in's command
//   join NAME [PERMISSION...]   a player joins (offline-mode UUID from the name)
//   as NAME COMMAND ARGS...     that player runs a command
//   quit NAME                   that player leaves
//   stop (or end of input)      tasks under way finish, then it exits
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer {

	private static final Map<String, JavaPlugin> commands = new HashMap<>();

	public static void main(String[] args) throws Exception {
		start(args.length == 0 ? new String[] {"world"} : args);
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
			String main = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml")).getMain();
			enable((JavaPlugin) loader.loadClass(main).newInstance());
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		do {
			line = in.readLine();
		} while (line(line == null ? "stop" : line));
	}

	/** Forgets an earlier start, then makes the folders that a server makes when it starts. */
	public static void start(String... worldNames) {
		commands.clear();
		Bukkit.worlds.clear();
		Bukkit.players.clear();
		Bukkit.pluginManager = new PluginManager();
		Bukkit.scheduler = new BukkitScheduler();
		new File("logs").mkdirs();
		for (String name : worldNames) {
			Bukkit.worlds.add(new World(name));
			new File(name, "playerdata").mkdirs();
		}
	}

	public static void enable(JavaPlugin plugin) {
		for (String command : plugin.getDescription().getCommands().keySet()) {
			commands.put(command.toLowerCase(), plugin);
		}
		plugin.onEnable();
		System.out.println("Enabled " + plugin.getDescription().getMain());
	}

	/** Runs one console line; false once it was stop. */
	public static boolean line(String line) throws InterruptedException {
		String[] words = line.trim().split("\\s+");
		if (words[0].equals("stop")) {
			Bukkit.scheduler.stop();
			return false;
		} else if (words[0].equals("join")) {
			Player player = new Player(words[1], Arrays.asList(words).subList(2, words.length));
			UUID id = offlineId(words[1]);
			Bukkit.players.put(id, player);
			System.out.println(words[1] + " joined with UUID " + id);
			Bukkit.pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (words[0].equals("quit")) {
			Bukkit.players.remove(offlineId(words[1]));
		} else if (words[0].equals("as")) {
			command(Bukkit.players.get(offlineId(words[1])), Arrays.copyOfRange(words, 2, words.length));
		} else {
			command(Bukkit.console, words);
		}
		return true;
	}

	private static UUID offlineId(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	private static void command(CommandSender sender, String[] words) {
		String label = words[0].replaceFirst("^/", "");
		JavaPlugin plugin = commands.get(label.toLowerCase());
		if (plugin == null) {
			System.out.println("Unknown command: " + label);
		} else {
			plugin.onCommand(sender, new Command(label.toLowerCase()), label, Arrays.copyOfRange(words, 1, words.length));
		}
	}
}
