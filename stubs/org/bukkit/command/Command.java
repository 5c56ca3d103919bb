// Stand-in for Bukkit's Command: Main only receives it.
package org.bukkit.command;

public class Command {
}
