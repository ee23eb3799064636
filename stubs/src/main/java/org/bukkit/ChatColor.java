// Stand-in for the Bukkit API (not the real server): colour codes.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {

	/** Turns the given character before a colour or format code into the section sign. */
	public static String translateAlternateColorCodes(char altColorChar, String text) {
		return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orA-FK-OR])", "\u00a7$1");
	}
}
