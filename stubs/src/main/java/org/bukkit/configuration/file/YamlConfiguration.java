// Stand-in for the Bukkit API (not the real server).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

	/** A file that is missing or can't be read gives an empty configuration. */
	@SuppressWarnings("unchecked")
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration cfg = new YamlConfiguration();
		try {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			for (String line : text.split("\n")) {
				if (!line.startsWith("#")) {
					break;
				}
				cfg.header += line + "\n";
			}
			Object root = new Yaml().load(text);
			if (root instanceof Map) {
				cfg.root = (Map<String, Object>) root;
			}
		} catch (IOException e) {
		}
		return cfg;
	}
}
