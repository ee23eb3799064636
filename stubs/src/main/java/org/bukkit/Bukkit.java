// Stand-in for the Bukkit API (not the real server): only the members that McCleaner calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

	static final List<World> worlds = new ArrayList<>();
	static final Map<UUID, Player> players = new ConcurrentHashMap<>();
	/**
	 * Prints each message unchanged. Unlike Bukkit's console sender, it has no permission methods.
	 */
	static final CommandSender console = message -> System.out.println(message);
	static PluginManager pluginManager;
	static BukkitScheduler scheduler;

	public static PluginManager getPluginManager() {
		return pluginManager;
	}

	public static BukkitScheduler getScheduler() {
		return scheduler;
	}

	public static Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public static CommandSender getConsoleSender() {
		return console;
	}

	public static List<World> getWorlds() {
		return worlds;
	}

	public static Player getPlayer(UUID id) {
		return players.get(id);
	}
}
