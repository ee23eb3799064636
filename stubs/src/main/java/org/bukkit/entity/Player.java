// Stand-in for the Bukkit API (not the real server): a player holding a fixed set of permissions.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

	private final String name;
	private final Collection<String> permissions;

	public Player(String name, Collection<String> permissions) {
		this.name = name;
		this.permissions = permissions;
	}

	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	/** What a player receives is printed as "[NAME] text". */
	@Override
	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}
}
