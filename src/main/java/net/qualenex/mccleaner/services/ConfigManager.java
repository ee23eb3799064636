package net.qualenex.mccleaner.services;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Adds defaults to the configuration that the caller reads, so that it sees them at once, and
 * saves it to its file.
 */
public class ConfigManager {
	
	File file;
	FileConfiguration cfg;
	
	public ConfigManager(File file, FileConfiguration cfg) {
		this.file = file;
		this.cfg = cfg;
	}
	
	public void addDefault(String path, Object value) {
		if(cfg.get(path) == null) {
			cfg.set(path, value);
		}
	}

	/**
	 * Defaults added by addDefault reach the file only after this runs.
	 */
	public void saveConfig() {
		try {
			cfg.save(file);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

}
