/*
 * Drives the plug-in end to end: capture() points System.out at a buffer, start() builds a server
 * over the temp folder, which enables the plug-in, and run() replays console lines. Both start()
 * and run() reset the buffer first, so each returns only what its own step printed. Assertions
 * compare that text and the SQLite rows read back through sql(). Calling start() again over the
 * same folder acts as a server restart.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;
import standin.StandInServer;

// Each test starts the stand-in server, which loads Main from plugin.yml, and plays console lines as players would.
class TagTest {

	/**
	 * A fresh folder per test, so the config and databases start out missing.
	 */
	@TempDir
	File folder;

	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private StandInServer server;
	private Console console;

	@BeforeEach
	void capture() {
		// Autoflush and UTF-8, so the § colour codes decode back intact in out.toString.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
	}

	@AfterEach
	void release() {
		System.setOut(stdout);
	}

	private String start(boolean placeholderApi) throws Exception {
		out.reset();
		// A new server sets itself as the Bukkit server and enables the plug-in; its player map
		// starts empty, so players must join again.
		console = new Console(server = new StandInServer(folder, placeholderApi));
		return out.toString(StandardCharsets.UTF_8);
	}

	private String run(String... lines) {
		out.reset();
		for (String line : lines) {
			console.run(line);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	// Runs SQL on one of the plug-in's databases and returns the first column of each row
	private List<String> sql(String database, String statement, Object... values) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder + "/plugins/Tag/Database/" + database + ".db")) {
			PreparedStatement ps = connection.prepareStatement(statement);
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			List<String> rows = new ArrayList<>();
			// execute gives true only for a query, so a DELETE returns an empty list.
			if (ps.execute()) {
				for (ResultSet rs = ps.getResultSet(); rs.next(); ) {
					rows.add(rs.getString(1));
				}
			}
			return rows;
		}
	}

	private List<String> rows() throws Exception {
		// One string per row, such as the UUID, a space and 2 after picking slot 11.
		return sql("players", "SELECT uuid || ' ' || tag FROM players");
	}

	@Test
	void enablingPutsTheFilesInPlaceAndKeepsThemOverARestart() throws Exception {
		assertTrue(start(true).contains("Tag Plugin §e0.1"));
		for (String file : new String[] {"config.yml", "Database/tag.db", "Database/players.db"}) {
			assertTrue(new File(folder, "plugins/Tag/" + file).isFile(), file);
		}
		run("join ann tag.rookie", "ann /tag", "ann click 10");
		start(true);
		// With no LuckPerms prefix or suffix set, those placeholders stay in the line as written.
		assertEquals("ann joined the game\n§8[§aRookie§8] $prefix$ann$suffix$ §8(ann)§7: §fhi\n", run("join ann", "ann say hi"));
	}

	@Test
	void withoutPlaceholderApiOrADatabaseThePlugInDisablesItself() throws Exception {
		String output = start(false);
		assertTrue(output.contains("Could not find PlaceholderAPI! This plugin is required."));
		assertFalse(output.contains("Tag Plugin"));
		String disabled = "ann joined the game\n[to ann] Unknown command. Type \"/help\" for help.\n<ann> hi\n";
		assertEquals(disabled, run("join ann", "ann /tag", "ann say hi"));
		File database = new File(folder, "plugins/Tag/Database/tag.db");
		// Replacing tag.db with a directory must also leave the plug-in disabled.
		database.delete();
		database.mkdir();
		assertFalse(start(true).contains("Tag Plugin"));
		assertEquals(disabled, run("join ann", "ann /tag", "ann say hi"));
	}

	@Test
	void tagOpensTheGuiWithEachTagLockedOrUnlocked() throws Exception {
		start(true);
		String gui = run("join ann tag.builder", "ann /tag");
		assertTrue(gui.startsWith("ann joined the game\n[ann opens] §8Choose your tag\n"));
		for (int slot = 0; slot < 27; slot++) {
			// Slots 10 to 16 hold the seven tags; every other slot of the 27 is a glass pane.
			assertTrue(gui.contains("\n  " + slot + (slot > 9 && slot < 17 ? " NAME_TAG §" : " GRAY_STAINED_GLASS_PANE\n")), "slot " + slot);
		}
		assertTrue(gui.contains("\n  11 NAME_TAG §bBuilder [§7For those who build, §a§lUNLOCKED]\n"));
		// The split count minus one counts the matches: seven tags, one of them unlocked by
		// tag.builder.
		assertEquals(6, gui.split("§c§lLOCKED]").length - 1);
		assertFalse(gui.contains("[to ann]"));
		assertEquals(7, run("join bo", "bo /tag").split("§c§lLOCKED]").length - 1);
		out.reset();
		// The server itself acts as console sender; a false onCommand result prints the usage
		// /tag.
		server.command(server, "tag");
		assertEquals("/tag\n", out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void aTagWithoutARowShowsTheErrorAndTheGuiStillOpens() throws Exception {
		start(true);
		// Tag IDs map to slots by adding nine, so ID 7 is the tag in slot 16.
		sql("tag", "DELETE FROM tags WHERE id = ?", 7);
		String gui = run("join ann", "ann /tag");
		assertTrue(gui.contains("Cannot get the Tag's Name for ID: 7"));
		assertTrue(gui.contains("\n  16 NAME_TAG ERROR! Check yo console [ERROR! Check yo console, §c§lLOCKED]\n"));
	}

	@Test
	void clickingTagsStoresTheLastPickInOneRow() throws Exception {
		start(true);
		String picks = run("join bob tag.rookie tag.builder", "bob /tag", "bob click 10", "bob click 11");
		String used = "[to bob] §aYou are now using this tag!\n";
		assertTrue(picks.endsWith(used + "[bob click 10] cancelled\n" + used + "[bob click 11] cancelled\n"));
		// Slot 11 is tag 2, and the second pick replaced the first rather than adding a row.
		assertEquals(List.of(server.players.get("bob").getUniqueId() + " 2"), rows());
	}

	@Test
	void refusedClicksChangeNothing() throws Exception {
		start(true);
		run("join bob tag.builder", "bob /tag", "bob click 11");
		List<String> picked = rows();
		assertEquals("[to bob] §cYou do not have the permission for this tag!\n[bob click 12] cancelled\n", run("bob click 12"));
		// With another chest open, the plug-in leaves the click uncancelled.
		server.players.get("bob").openInventory(Bukkit.createInventory(null, 27, "Chest"));
		assertEquals("[bob click 10] not cancelled\n", run("bob click 10"));
		assertEquals(picked, rows());
	}

	@Test
	void chatLinesCarryPrefixSuffixNamesTagAndPlaceholders() throws Exception {
		new File(folder, "plugins/Tag").mkdirs();
		// Written before start, so the plug-in's default config does not replace it. The % and &
		// in the message are left alone, while the prefix's &c becomes §c.
		Files.writeString(new File(folder, "plugins/Tag/config.yml").toPath(), "format: \"$tag$ $prefix$$displayName$$suffix$ %player_name%/$name$: $message$\"");
		start(true);
		String chat = run("join carol tag.rookie", "prefix carol &c[Top 1%] ", "suffix carol &7*", "carol /tag", "carol click 10", "carol say 100% sure %player_name% &a");
		assertTrue(chat.endsWith("\n§8[§aRookie§8] §c[Top 1%] carol§7* carol/carol: 100% sure %player_name% &a\n"));
	}

	@Test
	void aPlayerWithoutATagGetsAnEmptyTag() throws Exception {
		start(true);
		// substring(20) drops "dan joined the game\n"; the line opens with the empty tag, then a
		// space.
		assertEquals(" $prefix$dan§7* §8(dan)§7: §fhi\n", run("join dan", "suffix dan &7*", "dan say hi").substring(20));
	}
}
