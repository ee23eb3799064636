/*
 * Bukkit plugin that deletes old server log files and the files of long-absent players, reports
 * folder sizes and checks for updates. onEnable writes default settings and messages, runs an
 * update check and, if enabled, schedules an hourly asynchronous cleanup. The mccleaner command
 * offers the same cleanup on demand, plus a size report. Both cleanup paths call cleanLogs and
 * cleanPlayers, which read their thresholds from the shared cfg and return how many files they
 * removed. The updateAvailable flag, set by checkUpdate, decides whether joining players with the
 * notify permission hear about a new release.
 */
package net.qualenex.mccleaner;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import net.qualenex.mccleaner.services.ConfigManager;
import net.qualenex.mccleaner.services.MessageManager;
import net.qualenex.mccleaner.services.Metrics;
import net.qualenex.mccleaner.services.Updater;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.jnbt.CompoundTag;
import org.jnbt.LongTag;
import org.jnbt.NBTInputStream;

public class Main extends JavaPlugin implements Listener {
	
	/**
	 * Set to true by checkUpdate once a newer release is reported and never reset; the join
	 * handler reads it, and the hourly task reads it to skip further checks.
	 */
	Boolean updateAvailable = false;
	
	/**
	 * Message texts keyed by path; onEnable registers and saves the default texts that commands
	 * and tasks later fetch with get.
	 */
	MessageManager msg = new MessageManager(new File("plugins/McCleaner", "messages.yml"));
	
	File file = new File("plugins/McCleaner", "config.yml");
    /**
     * Loaded when the plugin object is created; if the file does not exist yet, onEnable creates
     * it and loads it again so cfg reflects the new file.
     */
    FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
    String url = "https://www.spigotmc.org/resources/23744/";

    @Override
	public void onEnable(){
  	  		
		// Registers this class so onJoin receives join events.
		Bukkit.getPluginManager().registerEvents(this, this);
    	
		//METRICS
		try {
			// Statistics are optional: any exception here is swallowed so enabling continues.
			Metrics metrics = new Metrics(this, "McCleaner");
			metrics.start();
		} catch (Exception e) {
		}
		
    	// A missing config is created holding a single comment line, so ConfigManager below has a
    	// file to write defaults into.
    	if(!file.exists()){
            try {
                file.getParentFile().mkdirs();
                PrintWriter writer = new PrintWriter(file, "UTF-8");
                writer.println("# You can use our config generator at https://configgen.example/config?pl=mccleaner");
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            cfg = YamlConfiguration.loadConfiguration(file);
       }
    	
		// Keys are registered through ConfigManager and written by the single saveConfig call
		// after them.
		ConfigManager cfgMg = new ConfigManager(file, cfg);
    	
    	cfgMg.addDefault("autoclean.enable", false);
		cfgMg.addDefault("autoclean.notifyOnSuccess", true);
		cfgMg.addDefault("clean.playerdata.enable", false);
		cfgMg.addDefault("clean.playerdata.olderThan", 365);
		// Extra per-player paths. cleanPlayers replaces %uuid% with the player's id, and an entry
		// equal to none stops the list at that point.
		cfgMg.addDefault("clean.playerdata.other", new ArrayList<String>(Arrays.asList("plugins/Essentials/userdata/%uuid%.yml","plugins/PerWorldInventory/data/%uuid%")));
		cfgMg.addDefault("clean.logs.enable", true);
		cfgMg.addDefault("clean.logs.olderThan", 90);
		cfgMg.addDefault("updater.checkForUpdates", true);
		cfgMg.addDefault("updater.notifyOnJoin", true);
    	
    	cfgMg.saveConfig();
    	
    	// Placeholders such as %cmd%, %size%, %logs% and %link% are filled in by the msg.get calls
    	// that pass replacement pairs.
    	msg.addDefault("prefix", "§7[§6McCleaner§7]");
		msg.addDefault("commands.unknown", "%prefix% This command is unknown. Type &6/%cmd% help &7for help.");
		msg.addDefault("commands.noPermission", "%prefix% §cYou don't have permissions to use this command.");
		msg.addDefault("commands.help.heading", "%prefix% Available commands:");
		msg.addDefault("commands.help.size", "&6/%cmd% size §f- &7Calculates and shows the server folder size");
		msg.addDefault("commands.help.clean", "&6/%cmd% clean §f- &7Cleans the server with the settings set in the config");
		msg.addDefault("commands.size.entire", "%prefix% The entire server occupy &6%size%&7:");
		msg.addDefault("commands.size.logs", "&7- The server logs occupy &6%size%");
		msg.addDefault("commands.size.plugins", "&7- The server plugins occupy &6%size%");
		msg.addDefault("commands.size.worlds", "&7- The loaded worlds occupy &6%size%");
		msg.addDefault("clean.inProgress", "%prefix% Please wait while the server gets cleaned...");
		msg.addDefault("clean.successful.message", "%prefix% The cleaning was successful, &6%logs% %word_log% &7and &6%playerdata% %word_playerdata% &7have been deleted.");
		msg.addDefault("clean.successful.word_log_singular", "log");
		msg.addDefault("clean.successful.word_log_plural", "logs");
		msg.addDefault("clean.successful.word_playerdata_singular", "playerdata");
		msg.addDefault("clean.successful.word_playerdata_plural", "playerdata");
		msg.addDefault("update.ingame", "%prefix% An update is available at: %link%");
		msg.addDefault("update.console", "[McCleaner] An update is available at: %link%");
		msg.save();
		
		//UPDATE CHECKER
		if(cfg.getBoolean("updater.checkForUpdates")){
			// Runs once at startup; the hourly task repeats the check until an update is found.
			checkUpdate();
		}
		
		//AUTOCLEAN
		if(cfg.getBoolean("autoclean.enable")){
			
			// runs every 72000 ticks (one hour)
			Bukkit.getScheduler().scheduleAsyncRepeatingTask(this, new Runnable(){

				// Each run removes old logs and player data as enabled, then tells permitted
				// players and the console the counts.
				@Override
				public void run() {
					
					// Once an update has been found, later runs skip the check, as do all when checks are off.
					if(updateAvailable == false && cfg.getBoolean("updater.checkForUpdates")){
						checkUpdate();
					}
					
					Integer logsCleaned = 0;
					Integer playerDataCleaned = 0;
					
					if(cfg.getBoolean("clean.logs.enable")){
						logsCleaned = cleanLogs();
					}
					
					if(cfg.getBoolean("clean.playerdata.enable")){
						playerDataCleaned = cleanPlayers();
					}
					
					String wordLog = "";
					// The singular word is used only for exactly one file, so zero and larger
					// counts take the plural, for example 0 logs, 1 log, 3 logs.
					if(logsCleaned == 1){
						wordLog = msg.get("clean.successful.word_log_singular");
					}else{
						wordLog = msg.get("clean.successful.word_log_plural");
					}

					String wordPlayerdata = "";
					if(playerDataCleaned == 1){
						wordPlayerdata = msg.get("clean.successful.word_playerdata_singular");
					}else{
						wordPlayerdata = msg.get("clean.successful.word_playerdata_plural");
					}
					
					// Nothing is announced when no file was removed or autoclean.notifyOnSuccess is off.
					if((logsCleaned != 0 || playerDataCleaned != 0) && cfg.getBoolean("autoclean.notifyOnSuccess")){
						for(Player p: Bukkit.getOnlinePlayers()){
							if(p.hasPermission("mccleaner.notifyonsuccess")){
								p.sendMessage(msg.get("clean.successful.message", "%logs%", logsCleaned.toString(), "%playerdata%", playerDataCleaned.toString(), "%word_log%", wordLog, "%word_playerdata%", wordPlayerdata));
							}
						}
						Bukkit.getConsoleSender().sendMessage(msg.get("clean.successful.message", "%logs%", logsCleaned.toString(), "%playerdata%", playerDataCleaned.toString(), "%word_log%", wordLog, "%word_playerdata%", wordPlayerdata));
					}
					
				}
				
			}, 0, 72000);
			
		}
    	
    }
    
    @Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    	if(cmd.getName().equalsIgnoreCase("mccleaner")){
    		// No argument and help both print the help lines, with %cmd% set to the alias the
    		// sender typed.
    		if(args.length == 0){
    			sender.sendMessage(msg.get("commands.help.heading"));
    			sender.sendMessage(msg.get("commands.help.size", "%cmd%",label));
    			sender.sendMessage(msg.get("commands.help.clean", "%cmd%",label));
    		}else if(args[0].equalsIgnoreCase("help")){
    			sender.sendMessage(msg.get("commands.help.heading"));
    			sender.sendMessage(msg.get("commands.help.size", "%cmd%",label));
    			sender.sendMessage(msg.get("commands.help.clean", "%cmd%",label));
    		}else if(args[0].equalsIgnoreCase("size")){
    			// Non-player senders such as the console skip the permission check.
    			if(!(sender instanceof Player) || ((Player)sender).hasPermission("mccleaner.size")){
    				// Sizes are measured from the working directory: first the whole tree, then
    				// logs, then plugins.
    				sender.sendMessage(msg.get("commands.size.entire", "%size%", this.calculateSize(FileUtils.sizeOfDirectory(new File((new File(".")).getAbsolutePath())))));
	    			sender.sendMessage(msg.get("commands.size.logs", "%size%", this.calculateSize(FileUtils.sizeOfDirectory(new File("logs")))));
	    			sender.sendMessage(msg.get("commands.size.plugins", "%size%", this.calculateSize(FileUtils.sizeOfDirectory(new File("plugins")))));
	    			
	    			Long worldsSave = 0L;
	    			// Sums the folders named after each loaded world, resolved relative to the
	    			// working directory.
	    			for(World w: Bukkit.getWorlds()){
	    				worldsSave = FileUtils.sizeOfDirectory(new File(w.getName())) + worldsSave;
	    			}
	    			
	    			sender.sendMessage(msg.get("commands.size.worlds", "%size%", this.calculateSize(worldsSave)));
    			}else{
    				sender.sendMessage(msg.get("commands.noPermission"));
    			}
    		}else if(args[0].equalsIgnoreCase("clean")){
    			if(!(sender instanceof Player) || ((Player)sender).hasPermission("mccleaner.clean")){
    				// The reply is sent at once and the cleanup runs off the main thread; the
    				// sender is copied to a final local so the task can use it.
    				sender.sendMessage(msg.get("clean.inProgress"));
    				final CommandSender sndr = sender;
    				
    				Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable(){

						@Override
						public void run() {
							// Both methods check their own enable flag, so a disabled category
							// counts as 0 here.
							Integer logsCleaned = cleanLogs();
		    				Integer playerDataCleaned = cleanPlayers();
		    				
		    				String wordLog = "";
		    				if(logsCleaned == 1){
		    					wordLog = msg.get("clean.successful.word_log_singular");
		    				}else{
		    					wordLog = msg.get("clean.successful.word_log_plural");
		    				}
		    				
		    				String wordPlayerdata = "";
		    				if(playerDataCleaned == 1){
		    					wordPlayerdata = msg.get("clean.successful.word_playerdata_singular");
		    				}else{
		    					wordPlayerdata = msg.get("clean.successful.word_playerdata_plural");
		    				}
		    				
		    				// Any exception while sending the result is swallowed, so the task
		    				// ends without output.
		    				try{	    				
		    					sndr.sendMessage(msg.get("clean.successful.message", "%logs%", logsCleaned.toString(), "%playerdata%", playerDataCleaned.toString(), "%word_log%", wordLog, "%word_playerdata%", wordPlayerdata));
		    				}catch(Exception e){
		    				}
		    				
						}

    				});
    			}else{
    				sender.sendMessage(msg.get("commands.noPermission"));
    			}
    		}else{
    			// Any other first argument gets the unknown-command text.
    			sender.sendMessage(msg.get("commands.unknown", "%cmd%",label));
    		}
    	}
    	// Returns true for every input, so the server's own usage message is never shown.
    	return true;
    }
    
    @EventHandler
	public void onJoin(PlayerJoinEvent e){
    	
    	// The join notice needs three things: an update found, notifyOnJoin on, and the
    	// notifyonupdate permission.
    	if(this.updateAvailable && cfg.getBoolean("updater.notifyOnJoin")){
			if(e.getPlayer().hasPermission("mccleaner.notifyonupdate")){
				e.getPlayer().sendMessage(msg.get("update.ingame", "%link%",url));
			}
		}
    	
    }
    
    /**
     * Scans the first world's playerdata folder and returns the number of files removed. Each .tmp
     * file counts once, and each stale player counts once however many extra paths are deleted for
     * them.
     */
    private Integer cleanPlayers(){
    	Integer playerRemoved = 0;
    	
    	if(cfg.getBoolean("clean.playerdata.enable")){
    		
    		// The cutoff is in epoch milliseconds, and 86400000 is one day in ms. The L suffix
    		// makes the product a long: 365 days gives 31,536,000,000, which is beyond int range.
    		Long offlinePlayerTime = System.currentTimeMillis() - (cfg.getInt("clean.playerdata.olderThan") * 86400000L);
    		
    		for(File file: new File(Bukkit.getWorlds().get(0).getName() + "/playerdata").listFiles()){
        			
        			if(file.getName().endsWith(".tmp")){
        				file.delete();
        				playerRemoved++;
        				continue;
        			}
        			
        			// The player id is the part of the name before the first dot, e.g. the part
        			// before .dat.
        			final String uuid = file.getName().split("\\.")[0];
        			
        			NBTInputStream is = null;
        			FileInputStream fis = null;
      			  	// Starts at the latest time, so a file whose lastPlayed cannot be read is kept.
      			  	LongTag ltag = new LongTag("lastPlayed", Long.MAX_VALUE);
        			
        			try{
        				is = new NBTInputStream(new GZIPInputStream(fis = new FileInputStream(file)));
        				// Reads the root compound, then its bukkit compound, then lastPlayed; if
        				// any step fails, ltag keeps its initial value.
        				CompoundTag ctag = (CompoundTag)is.readTag();
        				CompoundTag dctag = (CompoundTag)ctag.getValue().get("bukkit");
        			    ltag = (LongTag)dctag.getValue().get("lastPlayed");
        			} catch (Exception e1) {
        			}
        			
        			try{
        				// If opening failed, fis is null and the resulting exception is caught, so
        				// there is nothing to close.
        				fis.close();
        				is.close();
        			} catch (Exception e1) {
        			}
        			
        			// Deletes only players who are not online and whose lastPlayed is at or before
        			// the cutoff.
        			if((Bukkit.getPlayer(UUID.fromString(uuid)) == null) && (ltag.getValue() <= offlinePlayerTime)){
        				file.delete();
        				// Also removes the matching statistics file in the first world's folder.
        				new File((Bukkit.getWorlds().get(0).getName()) + "/stats/" + uuid + ".json").delete();
        				
        				for(String otherPaths: (ArrayList<String>) cfg.get("clean.playerdata.other")){
        					
        					// An entry equal to none ends the loop, skipping it and every entry
        					// after it.
        					if(otherPaths.equals("none")){break;}
            				
            				String otherPath = otherPaths.replace("%uuid%", uuid);
        				
            				final File toDelete = new File(otherPath);
        				
            				if(toDelete.exists()){
            					// Directories are removed recursively; a failure is printed and
            					// the loop goes on.
            					if(toDelete.isDirectory()){
            						try {
            							FileUtils.deleteDirectory(toDelete);
            						} catch (Exception e) {
            							e.printStackTrace();
            						}
            					}else{
    	    						toDelete.delete();
    	    					}
							}
            				
            			}
        				
        				playerRemoved++;
        			}
        			
        		}
    		
    	}
    	
    	return playerRemoved;
    }
    
    /**
     * Deletes files in logs whose name begins with a year-month-day earlier than the cutoff day,
     * and returns how many were removed.
     */
    private Integer cleanLogs(){
    	Integer logsRemoved = 0;
    	
    	if(cfg.getBoolean("clean.logs.enable")){
    		// The cutoff moment is split into calendar parts in the default time zone. MONTH is
    		// zero-based, so 1 is added to match the month numbers in names.
    		Long logsTime = System.currentTimeMillis() - (cfg.getInt("clean.logs.olderThan") * 86400000L);
        	Calendar cal = Calendar.getInstance();
        	cal.setTimeInMillis(logsTime);
        	Integer minYear = cal.get(Calendar.YEAR);
        	Integer minMonth = cal.get(Calendar.MONTH)+1;
        	Integer minDay = cal.get(Calendar.DAY_OF_MONTH);
        	
        	for(File log: new File("logs").listFiles()){
        		
        		// Only names with at least two hyphens are parsed. The first three
        		// hyphen-separated parts are taken as year, month and day, so a name like
        		// Y-M-D-1.log.gz gives Y, M and D.
        		if(log.getName().length() - (log.getName().replace("-", "").length()) >= 2){
        			Integer year = Integer.parseInt(log.getName().split("-")[0]);
            		Integer month = Integer.parseInt(log.getName().split("-")[1]);
            		Integer day = Integer.parseInt(log.getName().split("-")[2]);
            		Boolean removeIt = false;
            		
            			// Compares year, then month, then day. A log from exactly the cutoff day
            			// is kept because the day test is strict.
            			if(year < minYear){
            				removeIt = true;
            			}else{
            				// intValue compares the numbers, whereas == on two Integer objects
            				// would compare references.
            				if(year.intValue() == minYear.intValue()){
            					if(month < minMonth){
            						removeIt = true;
            					}else{
            						if(month.intValue() == minMonth.intValue()){
            							if(day < minDay){
            								removeIt = true;
            							}
            						}
            					}
            				}
            			}
            			
            		if(removeIt == true){
            			log.delete();
            			logsRemoved++;
            		}
        		}
        	}
    	}
    	
    	return logsRemoved;
    }
    
    /**
     * Formats a byte count with two decimals, using the smallest 1024-step unit whose integer part
     * has at most three digits, with TB as the last unit. Digits beyond the second decimal are cut
     * off: 1,536,000 bytes is 1500 KB, which has four digits, so MB is used, and 1.464844 becomes
     * 1.46 MB.
     */
    private String calculateSize(Long bytes){
    	
    	// written without an exponent, so the part before the dot is the whole integer part
    	Double kiloByte = bytes / 1024.0;
    	if(String.format(Locale.ROOT, "%f", kiloByte).split("\\.")[0].length() <= 3	){
    		// Takes the first two fractional digits of the %f text; the appended 0 makes sure at
    		// least two digits are present.
    		return String.format(Locale.ROOT, "%f", kiloByte).split("\\.")[0] + "." + (String.format(Locale.ROOT, "%f", kiloByte).split("\\.")[1] + "0").substring(0,2) + " KB";
    	}
    	
    	Double megaByte = kiloByte / 1024.0;
    	if(String.format(Locale.ROOT, "%f", megaByte).split("\\.")[0].length() <= 3	){
    		return String.format(Locale.ROOT, "%f", megaByte).split("\\.")[0] + "." + (String.format(Locale.ROOT, "%f", megaByte).split("\\.")[1] + "0").substring(0,2) + " MB";
    	}

    	Double gigaByte = megaByte / 1024.0;
    	if(String.format(Locale.ROOT, "%f", gigaByte).split("\\.")[0].length() <= 3	){
    		return String.format(Locale.ROOT, "%f", gigaByte).split("\\.")[0] + "." + (String.format(Locale.ROOT, "%f", gigaByte).split("\\.")[1] + "0").substring(0,2) + " GB";
    	}

    	Double teraByte = gigaByte / 1024.0;
		// TB is the last unit: values of 1000 TB or more keep all their integer digits.
		return String.format(Locale.ROOT, "%f", teraByte).split("\\.")[0] + "." + (String.format(Locale.ROOT, "%f", teraByte).split("\\.")[1] + "0").substring(0,2) + " TB";
    	
    }
    
    private void checkUpdate(){
    	// Asks Updater with the given resource id and checks its result; only UPDATE_AVAILABLE
    	// sets the flag and prints the console notice with the link.
    	Updater updater = new Updater(this, 23744, false);
    	Updater.UpdateResult result = updater.getResult();
		
		if(result == Updater.UpdateResult.UPDATE_AVAILABLE){
			updateAvailable = true;
			System.out.println(msg.get("update.console", "%link%",url));
		}
    }
    
}
