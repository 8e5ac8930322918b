/*
 * Stand-in for the Paper server, which is not rebuilt here: it loads the plug-in as a server
 * would and gives it a console. It is not the real Paper code.
 */
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in server and its console. It reads plugin.yml from the classpath, enables the
 * {@code main:} class with the data folder plugins/NAME/, then takes one line at a time:
 * <ul>
 *   <li>{@code NAME: text}: player NAME chats, or runs {@code /command …}; chat prints as
 *       {@code <NAME> message}, or {@code [blocked] <NAME>} when cancelled.</li>
 *   <li>{@code /command …}: the console runs it, with every permission.</li>
 *   <li>{@code perm NAME NODE}, {@code tab NAME /command …}, {@code quit NAME}.</li>
 *   <li>{@code stop}, or the end of input: disables the plug-in.</li>
 * </ul>
 * What the plug-in sends a player prints as {@code [to NAME] text}.
 */
public final class Server {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println(PLAIN.serialize(message));
        }
    };

    public static void main(String[] args) throws Exception {
        start(Path.of("")).run(new BufferedReader(new InputStreamReader(System.in)));
    }

    // ─── Loading ────────────────────────────────────────────────────────────────

    /** Loads the plug-in of plugin.yml and enables it, with its data folder under serverFolder/plugins/. */
    @SuppressWarnings("unchecked")
    public static Server start(Path serverFolder) throws ReflectiveOperationException {
        Server server = new Server();
        Map<String, Object> description = new Yaml().load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        server.plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        server.plugin.init(server, name, serverFolder.resolve("plugins").resolve(name).toFile());
        ((Map<String, Object>) description.get("commands")).keySet()
                .forEach(label -> server.commands.put(label, new PluginCommand()));
        server.plugin.onEnable();
        return server;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    // ─── Console ────────────────────────────────────────────────────────────────

    /** Takes console lines until {@code stop} or the end of input, then disables the plug-in. */
    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) type(line);
        stop();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** Carries out one console line other than {@code stop}. */
    public void type(String line) {
        String[] words = line.split(" ", 3);
        int colon = line.indexOf(": ");
        if (line.startsWith("/")) {
            command(console, line.strip(), false);
        } else if (words[0].equals("perm") && words.length == 3) {
            ((OnlinePlayer) player(words[1])).permissions.add(words[2].strip());
        } else if (words[0].equals("tab") && words.length == 3) {
            System.out.println(command(player(words[1]), words[2], true));
        } else if (words[0].equals("quit") && words.length == 2) {
            pluginManager.callEvent(new PlayerQuitEvent(player(words[1])));
        } else if (colon > 0) {
            chat(player(line.substring(0, colon)), line.substring(colon + 2));
        } else if (!line.isBlank()) {
            System.out.println("Unknown line. Type NAME: text, /command, perm NAME NODE, tab NAME /command, quit NAME or stop.");
        }
    }

    /** The player of that name, who joins on first use. */
    public Player player(String name) {
        return players.computeIfAbsent(name, OnlinePlayer::new);
    }

    private void chat(Player player, String text) {
        if (text.startsWith("/")) {
            command(player, text.strip(), false);
            return;
        }
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        System.out.println(event.isCancelled()
                ? "[blocked] <" + player.getName() + ">"
                : "<" + player.getName() + "> " + PLAIN.serialize(event.message()));
    }

    /** Runs a typed {@code /label args…}, or with complete, returns the completions offered for it. */
    private List<String> command(CommandSender sender, String typed, boolean complete) {
        String[] parts = typed.substring(typed.startsWith("/") ? 1 : 0).split(" ", -1);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(parts[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + parts[0]));
        } else if (complete) {
            return command.tabComplete(sender, parts[0], args);
        } else {
            command.execute(sender, parts[0], args);
        }
        return List.of();
    }

    /** A player on the console, with the permissions given by {@code perm}. */
    private static final class OnlinePlayer implements Player {

        private final String name;
        private final UUID id = UUID.randomUUID();
        private final Set<String> permissions = new HashSet<>();

        OnlinePlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println("[to " + name + "] " + PLAIN.serialize(message));
        }
    }
}
