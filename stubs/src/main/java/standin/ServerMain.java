// Stand-in of a server's start, for running WBSVoteRewards here: run in a server folder, it loads every
// jar in plugins/ and then plays the main thread, running queued tasks and the console's lines in turn.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class ServerMain {
    private static boolean stopped;

    private ServerMain() {}

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Server server = new Server(Path.of("").toAbsolutePath());
        Path plugins = Files.createDirectories(Path.of("plugins"));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(plugins, "*.jar")) {
            // Each jar is loaded and enabled at once, in the directory stream's order, with no
            // sorting by plugin.yml's depend entries. Bukkit, by contrast, orders plug-ins by
            // their dependencies and loads them all before enabling any.
            for (Path jar : jars) {
                try {
                    server.load(jar);
                } catch (Exception error) {
                    System.out.println("Could not load " + jar + ": " + error);
                }
            }
        }
        Thread console = new Thread(() -> {
            var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = input.readLine()) != null;) {
                    String command = line;
                    server.execute(() -> run(server, command));
                }
            } catch (IOException error) {
                System.out.println("Console closed: " + error);
            }
            server.execute(() -> run(server, "stop"));
        }, "console");
        console.setDaemon(true);
        console.start();
        System.out.println("Ready. Console: join NAME, quit NAME, as NAME /command args, say text, a plug-in command, stop.");
        server.runTasks(Long.MAX_VALUE / 2, () -> stopped);
    }

    private static void run(Server server, String line) {
        String[] words = line.strip().split(" +", 3);
        if (words[0].isEmpty() || stopped) return;
        if (line.strip().equals("stop")) {
            server.stop();
            stopped = true;
        } else if (words.length == 2 && words[0].equals("join")) {
            server.join(words[1]);
        } else if (words.length == 2 && words[0].equals("quit")) {
            server.quit(words[1]);
        } else if (words.length == 3 && words[0].equals("as") && words[2].startsWith("/")) {
            Player player = server.getPlayerExact(words[1]);
            if (player == null) System.out.println(words[1] + " is not online.");
            else server.dispatchCommand(player, words[2].substring(1));
        } else {
            server.dispatchCommand(server.getConsoleSender(), line);
        }
    }
}
