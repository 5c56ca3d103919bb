// Stand-in server's console, the start: reads lines from standard input until it ends and plays each (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Unlike a real server console, it also plays player actions: join with permissions, prefix and
 * suffix, and a player's slash command, click or say.
 */
public class Console {

	private final StandInServer server;

	public Console(StandInServer server) {
		this.server = server;
	}

	// The argument no-placeholderapi starts the server without PlaceholderAPI
	public static void main(String[] args) throws Exception {
		Console console = new Console(new StandInServer(new File("server"), !Arrays.asList(args).contains("no-placeholderapi")));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			console.run(line);
		}
	}

	public void run(String line) {
		String[] words = line.split(" ", 3);
		StandInServer.Person person = server.players.get(words[0]);
		try {
			if (words[0].equals("join")) {
				String[] all = line.split(" ");
				server.join(all[1], Arrays.copyOfRange(all, 2, all.length));
			} else if (words[0].equals("prefix")) {
				server.prefixes.put(words[1], words[2]);
			} else if (words[0].equals("suffix")) {
				server.suffixes.put(words[1], words[2]);
			} else if (person == null) {
				System.out.println("No player " + words[0] + " has joined");
			} else if (words[1].startsWith("/")) {
				server.command(person, line.substring(words[0].length() + 2));
			} else if (words[1].equals("click")) {
				server.click(person, Integer.parseInt(words[2]));
			} else if (words[1].equals("say")) {
				server.chat(person, words[2]);
			} else {
				System.out.println("Unknown line: " + line);
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}
}
