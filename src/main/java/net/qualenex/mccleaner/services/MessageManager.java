/*
 * Serves chat messages from a YAML file. Missing keys get defaults, and reads translate '&' color
 * codes and replace %prefix% with the configured prefix. Added defaults reach disk only when save
 * runs.
 */
package net.qualenex.mccleaner.services;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageManager {
	
	File file;
	FileConfiguration cfg;
	
	public MessageManager(File file) {
		this.file = file;
		this.cfg = YamlConfiguration.loadConfiguration(this.file);
		
	}
	
	public void addDefault(String path, String msg) {
		// Only absent keys take the default, so values already set in the file are kept.
		if(cfg.get(path) == null) {
			// Stored with '&' so that get can translate it back.
			cfg.set(path, msg.replace("§", "&"));
		}
	}
	
	
	public String get(String path) {
		return ChatColor.translateAlternateColorCodes('&', cfg.getString(path).replace("%prefix%", cfg.getString("prefix")));
	}
	
	public String get(String path, String... replacings) {
		String toReturn = ChatColor.translateAlternateColorCodes('&', cfg.getString(path));
		// replacings are read as (from, to) pairs; a trailing unpaired entry is ignored
		for(Integer index = 0; index < replacings.length; index++) {
			String from = replacings[index];
			index++;
			if(!(replacings.length == index)) {
				String to = replacings[index];
				toReturn = toReturn.replace(from, to);
			}
		}
		// Runs after the pair replacements, so a %prefix% inside a replacement value is expanded
		// too.
		toReturn = toReturn.replace("%prefix%",  ChatColor.translateAlternateColorCodes('&', cfg.getString("prefix")));
		return toReturn;
	}

	public void save() {
		try {
			cfg.save(file);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
