// Stand-in for Bukkit's FileConfigurationOptions: only the copyDefaults setting, which nothing here sets.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {

	private boolean copyDefaults;

	public boolean copyDefaults() {
		return copyDefaults;
	}
}
