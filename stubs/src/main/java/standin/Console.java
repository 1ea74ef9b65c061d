// Stand-in for the Paper server (stubs/, see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/** Loads the plugin jar named by the first argument, with its data folder under plugins/, and reads lines from standard input. */
public final class Console {
    public static void main(String[] args) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        StandInServer server = new StandInServer(loader, new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            String[] words = line.stripLeading().split(" +", 3);
            try {
                switch (words[0]) {
                    case "join" -> server.join(words[1], words.length > 2 && words[2].trim().equals("op"));
                    case "chat" -> server.chat(server.player(words[1]), words[2]);
                    case "cmd" -> server.dispatch(sender(server, words[1]), words[2]);
                    case "tab" -> server.print("[tab] " + server.tabComplete(sender(server, words[1]), words[2]));
                    case "move" -> {
                        String[] xyz = words[2].trim().split(" +");
                        server.player(words[1]).move(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                    }
                    case "tick" -> {
                        server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                        printDisplays(server);
                    }
                    case "quit" -> server.quit(server.player(words[1]));
                    default -> server.print("Unknown line; use join, chat, cmd, tab, move, tick, quit or stop.");
                }
            } catch (Exception e) {
                server.print("Could not run '" + line + "': " + e);
            }
        }
        server.stop();
    }

    private static CommandSender sender(StandInServer server, String name) {
        return name.equals("console") ? server.console : server.player(name);
    }

    private static void printDisplays(StandInServer server) {
        for (StandInServer.StandInDisplay display : server.world.displays) {
            Location at = display.getLocation();
            server.print(String.format("[display] \"%s\" at %.2f, %.2f, %.2f opacity %d scale %.2f",
                    PlainTextComponentSerializer.plainText().serialize(display.text()).replace("\n", " / "),
                    at.getX(), at.getY(), at.getZ(), display.getTextOpacity() & 0xFF, display.getTransformation().getScale().x));
        }
    }
}
