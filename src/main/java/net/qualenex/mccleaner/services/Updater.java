package net.qualenex.mccleaner.services;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks the update server for a resource's latest version once, when constructed, and compares it
 * with the running version. The server's address is the system property mccleaner.updater.url,
 * to which the resource id is appended.
 */
public class Updater {
	
	public enum UpdateResult {
		NO_UPDATE, UPDATE_AVAILABLE, FAILED
	}
	
	UpdateResult result;
	
	public Updater(JavaPlugin plugin, int resourceId, boolean log) {
		String url = System.getProperty("mccleaner.updater.url", "https://api.spigotmc.org/legacy/update.php?resource=") + resourceId;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8));
			String latest = reader.readLine().trim();
			reader.close();
			// Any other version than the running one counts as an update.
			result = latest.equals(plugin.getDescription().getVersion()) ? UpdateResult.NO_UPDATE : UpdateResult.UPDATE_AVAILABLE;
		}catch (Exception e) {
			result = UpdateResult.FAILED;
		}
		if(log) {
			System.out.println("[McCleaner] Update check: " + result);
		}
	}
	
	public UpdateResult getResult() {
		return result;
	}

}
