// Stand-in for Bukkit's Server: the members Main and Bukkit call; standin.StandInServer implements it.
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server {

	ConsoleCommandSender getConsoleSender();

	PluginManager getPluginManager();

	ServicesManager getServicesManager();

	Inventory createInventory(InventoryHolder owner, int size, String title);
}
