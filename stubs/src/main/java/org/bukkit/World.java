// Stand-in for the Bukkit API (not the real server): a loaded world, whose folder has its name.
package org.bukkit;

public class World {

	private final String name;

	World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
