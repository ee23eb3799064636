package net.qualenex.mccleaner.services;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Submits usage statistics (the name given, the plugin's version and the online players) to the
 * statistics server, at once and then every 30 minutes. The server's address is the system
 * property mccleaner.metrics.url.
 */
public class Metrics {
	
	JavaPlugin plugin;
	String name;
	
	public Metrics(JavaPlugin plugin, String name) {
		this.plugin = plugin;
		this.name = name;
	}
	
	public void start() {
		// 36000 ticks are 30 minutes.
		Bukkit.getScheduler().scheduleAsyncRepeatingTask(plugin, new Runnable(){

			@Override
			public void run() {
				// A failed submission is left for the next run.
				try {
					submit();
				}catch (Exception e) {
				}
			}
			
		}, 0, 36000);
	}
	
	void submit() throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("mccleaner.metrics.url", "https://metrics.example/submit")).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(("name=" + URLEncoder.encode(name, "UTF-8") + "&version=" + URLEncoder.encode(plugin.getDescription().getVersion(), "UTF-8") + "&players=" + Bukkit.getOnlinePlayers().size()).getBytes(StandardCharsets.UTF_8));
		out.close();
		connection.getResponseCode();
	}

}
