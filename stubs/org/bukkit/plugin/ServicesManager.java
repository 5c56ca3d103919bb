// Stand-in for Bukkit's ServicesManager; standin.StandInServer implements it.
package org.bukkit.plugin;

public interface ServicesManager {

	<T> T load(Class<T> service);
}
