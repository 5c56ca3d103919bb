// Stand-in for Bukkit's Player: the members Main calls; standin.StandInServer.Person implements it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {

	String getName();

	UUID getUniqueId();

	boolean hasPermission(String name);

	String getDisplayName();

	Player getPlayer();
}
