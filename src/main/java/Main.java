/*
 * Runs a chat-tag plugin in which players pick one of seven tags from a chest menu, and the chosen
 * tag is placed into every chat line they send. On enable it copies the bundled SQLite files into
 * the data folder and opens two connections: one to tag definitions keyed by id, one to each
 * player's chosen id keyed by UUID. It then confirms PlaceholderAPI is present and registers
 * itself as the listener. The command opens the menu built by getTagInv, a click on slots 10 to 16
 * goes through playerAddTag to store the choice, and onChat renders each message through
 * getResult, which reads that stored choice back through getTag.
 */
import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.craftbukkit.libs.org.apache.commons.io.FileUtils;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener  {

	/**
	 * Loaded from the services manager in onEnable and used only by getResult to read the player's
	 * prefix and suffix.
	 */
	private LuckPerms luckPerms;
	/**
	 * Connection to tag.db, whose tags table is read by id for the text, nameOnGui, loreOnGui and
	 * permission columns.
	 */
	private Connection tag = null;
	/**
	 * Connection to players.db, whose players table maps a UUID string to a tag id.
	 */
	private Connection players = null;

	private String version;

	@Override
	public void onEnable() {

		getConfig().options().copyDefaults();
		// Writes the bundled config only when none exists, so the format, guiMessage, useThisTag
		// and cannotUseThisTag keys read later come from it on first run.
		saveDefaultConfig();

		// Runs before the connections open, so the bundled databases, with their tables, are in
		// place before SQLite would open a path that does not exist yet.
		handleFileCreations();

		luckPerms = getServer().getServicesManager().load(LuckPerms.class);
		version = ChatColor.translateAlternateColorCodes('&', "&e0.1");

		// A failure on either connection disables the plugin and returns before registerEvents, so
		// no click or chat handler ever runs without both connections.
		try {
			Class.forName("org.sqlite.JDBC");
			tag = DriverManager.getConnection("jdbc:sqlite:" + getDataFolder() + "/Database/tag.db");
		} catch (Exception e) {
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			Bukkit.getPluginManager().disablePlugin(this);
			return;
		}

		try {
			Class.forName("org.sqlite.JDBC");
			players = DriverManager.getConnection("jdbc:sqlite:" + getDataFolder() + "/Database/players.db");
		} catch (Exception e) {
			System.err.println(e.getClass().getName() + ": " + e.getMessage());
			Bukkit.getPluginManager().disablePlugin(this);
			return;
		}

		// getResult calls PlaceholderAPI on every chat message, so the plugin stops here if it is
		// absent.
		if(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
			System.out.println("Could not find PlaceholderAPI! This plugin is required.");
			Bukkit.getPluginManager().disablePlugin(this);
			return;
		}

		System.out.println(" ");
		Server server = Bukkit.getServer();
		ConsoleCommandSender console = server.getConsoleSender();
		console.sendMessage(ChatColor.translateAlternateColorCodes('&',"&6     _____ "));
		console.sendMessage(ChatColor.translateAlternateColorCodes('&',"&6\t|    &6Tag Plugin " + version));
		console.sendMessage(ChatColor.translateAlternateColorCodes('&',"&6\t|     &8Free Version"));
		System.out.println(" ");
	
		// Registration comes last, after every check that can disable the plugin has passed.
		getServer().getPluginManager().registerEvents(this, this);

	}

	// Copies the bundled database files into the data folder if they are missing
	public void handleFileCreations() {
        
	// An existing file is left untouched, so tags edited in the data folder survive restarts.
	File tagFile = new File(getDataFolder() + "/Database/tag.db");
        if(!tagFile.exists()) {
	
	URL tagUrl = getClass().getResource("/tag.db");
	try {
		// copyURLToFile creates the missing Database folder along the way; a failure is only
		// printed and enabling continues.
		FileUtils.copyURLToFile(tagUrl, tagFile);
	} catch (Exception e) {
		System.out.println(e);
	}

	}

	File playersFile = new File(getDataFolder() + "/Database/players.db");
        if(!playersFile.exists()) {
	
	URL playersUrl = getClass().getResource("/players.db");
	try {
		FileUtils.copyURLToFile(playersUrl, playersFile);
	} catch (Exception e) {
		System.out.println(e);
	}

	}

	}

	/**
	 * Reads the text column of the first result row; any exception, including no row for this id,
	 * returns the fixed fallback string instead.
	 */
	public String convertIdToTagString(int id) {
		Statement stmt = null;

		String selector = "SELECT text FROM tags WHERE id=" + id;

		try {
			stmt = tag.createStatement();
			ResultSet rs = stmt.executeQuery(selector);
			return rs.getString("text");
		} catch (Exception e) {
			return "bruh";
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {}
		}

	}
	
	/**
	 * Returns the display text of the player's stored tag. For example, a stored id of 3 is passed
	 * to convertIdToTagString(3). A player with no row makes getInt throw, so the result is an
	 * empty string and $tag$ renders as nothing.
	 */
	public String getTag(Player p) {	
		Statement stmt = null;
	
		UUID uuid = p.getUniqueId();
		String stat = "SELECT tag FROM players WHERE uuid=" + '"' + uuid + '"';

		try {
			stmt = players.createStatement();
			ResultSet rs = stmt.executeQuery(stat);
			int finalTag = rs.getInt("tag");

			return convertIdToTagString(finalTag);
		} catch (Exception e) {
			return "";
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {}
		}


	}

	/**
	 * Builds the chat format from the configured format string. Given "$prefix$$name$: $message$",
	 * prefix "&7[A]", name Steve and message "50% off", the steps give "&7[A]Steve: $message$",
	 * then colour codes, then placeholders, then "§7[A]Steve: 50%% off".
	 */
	public String getResult(Player player, String message) {

			User user = luckPerms.getPlayerAdapter(Player.class).getUser(player);
			String prefix = user.getCachedData().getMetaData().getPrefix();
			String suffix = user.getCachedData().getMetaData().getSuffix();
			String displayName = player.getDisplayName();
	 		String name = player.getName();
	
			String tag = getTag(player);

			FileConfiguration config = getConfig();

			String format = config.getString("format");
			// String.replace throws on a null replacement, such as a player with no prefix; the
			// catch then leaves that token in the text rather than failing the whole format.
			try {
				format = format.replace("$prefix$", prefix);
			} catch (Exception e) {}
			try {
				format = format.replace("$suffix$", suffix);
			} catch (Exception e) {}
			try {
				format = format.replace("$displayName$", displayName);
			} catch (Exception e) {}
			try {
				format = format.replace("$name$", name);
			} catch (Exception e) {}
			try {
				format = format.replace("$tag$", tag);
			} catch (Exception e) {}

			// Colour codes are translated before placeholders and before the message is inserted,
			// so & codes a player types in chat stay literal.
			format = ChatColor.translateAlternateColorCodes('&', format);

			String result = PlaceholderAPI.setPlaceholders(player, format);

			try {
				// The result is used as a String.format pattern, so every % is doubled to print
				// literally. The message is doubled on its own and inserted after the outer
				// doubling, otherwise its percent signs would be doubled twice.
				result = result.replace("%", "%%").replace("$message$", message.replace("%", "%%"));
			} catch (Exception e) {}

			return result;
	}

	/**
	 * Failures are logged and return a visible error text, so the menu still builds when a tag row
	 * is missing.
	 */
	public String getTagName(int id) {
		Statement stmt = null;

		String stat = "SELECT nameOnGui FROM tags WHERE id=" + id;
	
		try {
			stmt = tag.createStatement();
			ResultSet rs = stmt.executeQuery(stat);
			String name = rs.getString("nameOnGui");
			return ChatColor.translateAlternateColorCodes('&', name);
		} catch (Exception e) {
			System.out.println("Cannot get the Tag's Name for ID: " + id);
			System.out.println("Make sure you configured all your tags, or ask for help in our Discord Server");
			return "ERROR! Check yo console";
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Same failure handling as getTagName, applied to the lore column.
	 */
	public String getTagLore(int id) {
		Statement stmt = null;

		String stat = "SELECT loreOnGui FROM tags WHERE id=" + id;

		try {
			stmt = tag.createStatement();
			ResultSet rs = stmt.executeQuery(stat);
			String finalLore = rs.getString("loreOnGui");
			return ChatColor.translateAlternateColorCodes('&', finalLore);
		} catch (Exception e) {
			System.out.println("Cannot get the Tag's Lore for ID: " + id);
			System.out.println("Make sure you configured all your lore, or ask for help in our Discord Server");
			return "ERROR! Check yo console";
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {}
		}

	}

	/**
	 * Used both as the menu title and in onInventoryClick to recognise the menu, so both sides
	 * must get the same string from this method.
	 */
	public String getGuiName() {
		FileConfiguration config = getConfig();
		String guiMessage = config.getString("guiMessage");
		return ChatColor.translateAlternateColorCodes('&', guiMessage);
	}

	/**
	 * Checks the node "tag." plus the row's permission column; a permission value of vip means
	 * checking tag.vip. A missing row gives false, which shows as LOCKED.
	 */
	public boolean hasPerms(Player p, int id) {
                Statement stmt = null;

                String stat = "SELECT permission FROM tags WHERE id=" + id;

                try {
                        stmt = tag.createStatement();
                        ResultSet rs = stmt.executeQuery(stat);
                        String finalPerms = rs.getString("permission");
			String perms = "tag." + finalPerms;
			if(p.hasPermission(perms)) {
				return true;
			}else {
				return false;
			}
                } catch (Exception e) {
                        System.out.println("Cannot get the Tag's Permission for ID: " + id);
                        System.out.println("Make sure you configured all your permissions, or ask for help in our Discord Server");
                        return false;
                } finally {
                        try {
                                stmt.close();
                        } catch (Exception e) {}
                }

	}

	/**
	 * Builds a 27-slot menu of three rows of nine. Tags 1 to 7 go in slots 10 to 16 of the middle
	 * row, and glass panes fill the rest. Only ids 1 to 7 are shown, whatever the tags table
	 * holds.
	 */
	public Inventory getTagInv(Player p) {

		Inventory inv = Bukkit.createInventory(null, 27, getGuiName());

		String tag1name = getTagName(1);
		String tag2name = getTagName(2);
		String tag3name = getTagName(3);
		String tag4name = getTagName(4);
		String tag5name = getTagName(5);
		String tag6name = getTagName(6);
		String tag7name = getTagName(7);

		String tag1lore = getTagLore(1);
		String tag2lore = getTagLore(2);
		String tag3lore = getTagLore(3);
		String tag4lore = getTagLore(4);
		String tag5lore = getTagLore(5);
		String tag6lore = getTagLore(6);
		String tag7lore = getTagLore(7);

		ItemStack pannel = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);

		ItemStack tag1 = new ItemStack(Material.NAME_TAG);
		ItemStack tag2 = new ItemStack(Material.NAME_TAG);
		ItemStack tag3 = new ItemStack(Material.NAME_TAG);
		ItemStack tag4 = new ItemStack(Material.NAME_TAG);
		ItemStack tag5 = new ItemStack(Material.NAME_TAG);
		ItemStack tag6 = new ItemStack(Material.NAME_TAG);
		ItemStack tag7 = new ItemStack(Material.NAME_TAG);

		ItemMeta meta1 = tag1.getItemMeta();
		ItemMeta meta2 = tag2.getItemMeta();
		ItemMeta meta3 = tag3.getItemMeta();
		ItemMeta meta4 = tag4.getItemMeta();
		ItemMeta meta5 = tag5.getItemMeta();
		ItemMeta meta6 = tag6.getItemMeta();
		ItemMeta meta7 = tag7.getItemMeta();
	
		meta1.setDisplayName(tag1name);
		meta2.setDisplayName(tag2name);
		meta3.setDisplayName(tag3name);
		meta4.setDisplayName(tag4name);
		meta5.setDisplayName(tag5name);
		meta6.setDisplayName(tag6name);
		meta7.setDisplayName(tag7name);

		ArrayList<String> lore1 = new ArrayList<String>();
		ArrayList<String> lore2 = new ArrayList<String>();
		ArrayList<String> lore3 = new ArrayList<String>();
		ArrayList<String> lore4 = new ArrayList<String>();
		ArrayList<String> lore5 = new ArrayList<String>();
		ArrayList<String> lore6 = new ArrayList<String>();
		ArrayList<String> lore7 = new ArrayList<String>();
	
		lore1.add(tag1lore);
		lore2.add(tag2lore);
		lore3.add(tag3lore);
		lore4.add(tag4lore);
		lore5.add(tag5lore);
		lore6.add(tag6lore);
		lore7.add(tag7lore);
	
		// Each item's lore is the database lore line followed by one status line chosen by
		// hasPerms.
		String locked = ChatColor.translateAlternateColorCodes('&', "&c&lLOCKED");
		String unlocked = ChatColor.translateAlternateColorCodes('&', "&a&lUNLOCKED");


		if(hasPerms(p, 1)) {
			lore1.add(unlocked);
		}else {
			lore1.add(locked);
		}
		if(hasPerms(p, 2)) {
                        lore2.add(unlocked);
                }else {
                        lore2.add(locked);
                }
		if(hasPerms(p, 3)) {
                        lore3.add(unlocked);
                }else {
                        lore3.add(locked);
                }
		if(hasPerms(p, 4)) {
                        lore4.add(unlocked);
                }else {
                        lore4.add(locked);
                }
		if(hasPerms(p, 5)) {
                        lore5.add(unlocked);
                }else {
                        lore5.add(locked);
                }
		if(hasPerms(p, 6)) {
                        lore6.add(unlocked);
                }else {
                        lore6.add(locked);
                }
		if(hasPerms(p, 7)) {
                        lore7.add(unlocked);
                }else {
                        lore7.add(locked);
                }
		
		meta1.setLore(lore1);
		meta2.setLore(lore2);
		meta3.setLore(lore3);
		meta4.setLore(lore4);
		meta5.setLore(lore5);
		meta6.setLore(lore6);
		meta7.setLore(lore7);

		tag1.setItemMeta(meta1);
		tag2.setItemMeta(meta2);
		tag3.setItemMeta(meta3);
		tag4.setItemMeta(meta4);
		tag5.setItemMeta(meta5);
		tag6.setItemMeta(meta6);
		tag7.setItemMeta(meta7);
	
		// These slot numbers must stay in step with the slot-to-id checks in onInventoryClick.
		inv.setItem(10, tag1);
		inv.setItem(11, tag2);
		inv.setItem(12, tag3);
		inv.setItem(13, tag4);
		inv.setItem(14, tag5);
		inv.setItem(15, tag6);
		inv.setItem(16, tag7);

		// Slots 0 to 8, 9, 17 and 18 to 26 make the pane border around the tag row.
		inv.setItem(0, pannel);
		inv.setItem(1, pannel);
		inv.setItem(2, pannel);
		inv.setItem(3, pannel);
		inv.setItem(4, pannel);
		inv.setItem(5, pannel);
		inv.setItem(6, pannel);
		inv.setItem(7, pannel);
		inv.setItem(8, pannel);

		inv.setItem(9, pannel);

		inv.setItem(17, pannel);
	
		inv.setItem(18, pannel);
		inv.setItem(19, pannel);
		inv.setItem(20, pannel);
		inv.setItem(21, pannel);
		inv.setItem(22, pannel);
		inv.setItem(23, pannel);
		inv.setItem(24, pannel);
		inv.setItem(25, pannel);
		inv.setItem(26, pannel);

		return inv;

	}

	/**
	 * Decides between UPDATE and INSERT in playerAddTag. Any existing row counts, even one whose
	 * tag is null, since getString then returns null without throwing.
	 */
	public boolean playerHasTag(Player p) {
		Statement stmt = null;

		String stat = "SELECT tag FROM players WHERE uuid=" + '"' + p.getUniqueId().toString() + '"';

		try {
			stmt = players.createStatement();
			ResultSet rs = stmt.executeQuery(stat);
			// Throws when no row exists for this player
			rs.getString("tag");
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {}
		}

	}

	public void changePlayerTag(Player p, int id) {

		// Changes every row for this UUID to the new id.
		String stat = "UPDATE players SET tag=" + id + " WHERE uuid=" + '"' + p.getUniqueId().toString() + '"';

		PreparedStatement ps = null;

		try {
			ps = players.prepareStatement(stat);

			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	/**
	 * Only a player holding the tag's permission gets a stored choice and the success message.
	 * Everyone else gets the cannotUseThisTag message and nothing is written.
	 */
	public void playerAddTag(Player p, int id) {
		FileConfiguration config = getConfig();
		String succes = ChatColor.translateAlternateColorCodes('&', config.getString("useThisTag"));
		String faild = ChatColor.translateAlternateColorCodes('&', config.getString("cannotUseThisTag"));
		if(hasPerms(p, id)) {
			if(playerHasTag(p)) {
				changePlayerTag(p, id);
				p.sendMessage(succes);
				return;
			}
			getTag(p);
			String uuid = p.getUniqueId().toString();
	
			// SQLite table names ignore case, so PLAYERS refers to the same players table used
			// elsewhere.
			String str = "INSERT into PLAYERS (uuid, tag) VALUES (" + '"' + uuid + '"' + ", " + id + ")";
	
			PreparedStatement ps = null;
	

				try {
					ps = players.prepareStatement(str);
					ps.executeUpdate();
					ps.close();
					p.sendMessage(succes);

				}catch (SQLException e) {
					System.out.println(e);
				}
		}else {
			p.sendMessage(faild);
		}
	}

	
	/**
	 * Only clicks in a view titled with getGuiName are handled; every other inventory is left
	 * alone.
	 */
	@EventHandler
    	public void onInventoryClick(InventoryClickEvent e) {
		
		if (!e.getView().getTitle().equals(getGuiName()))
			return;
		if (e.getAction() == InventoryAction.PICKUP_ONE) {
			e.setCancelled(true);
			}
		// getRawSlot counts the GUI's slots first, so slots 10 to 16 map to tags 1 to 7,
		// matching the layout built in getTagInv.
		int slot = e.getRawSlot();
		Player p = (Player) e.getWhoClicked();

		if(slot == 10) {
			playerAddTag(p, 1);
		}
		if(slot == 11) {
			playerAddTag(p, 2);
		}
		if(slot == 12) {
			playerAddTag(p, 3);
		}
		if(slot == 13) {
			playerAddTag(p, 4);
		}
		if(slot == 14) {
			playerAddTag(p, 5);
		}
		if(slot == 15) {
			playerAddTag(p, 6);
		}
		if(slot == 16) {
			playerAddTag(p, 7);
		}

		// Cancelling every click in the menu, panes and the player's own inventory included, keeps
		// items from being taken or moved.
		e.setCancelled(true);
    }

	/**
	 * A player sender gets the menu and true. A console sender gets false, which makes Bukkit show
	 * the command's usage message.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if(sender instanceof Player) {
			Player p = ((Player) sender).getPlayer();
			Inventory inv = getTagInv(p);
			p.openInventory(inv);
			return true;
		}
		return false;
	}

	/**
	 * This event can fire off the main server thread, so the database reads and LuckPerms lookup
	 * in getResult run on that thread.
	 */
	@EventHandler
        public void onChat(AsyncPlayerChatEvent e) {
                e.setFormat(getResult(e.getPlayer(), e.getMessage()));
        }

}
