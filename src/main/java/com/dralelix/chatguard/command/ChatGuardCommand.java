/*
 * Handles the /chatguard admin command and its tab completion, and both check the chatguard.admin
 * permission first. onCommand picks a branch from the lowercased first argument: reload hands off
 * to the plugin, toggle flips one category in the plugin's FilterManager and writes the new state
 * to config, and status lists each key of that manager's filter map. Every reply is a legacy
 * ampersand-coded string that starts with PREFIX and is turned into an Adventure component before
 * it is sent.
 */
package com.dralelix.chatguard.command;

import com.dralelix.chatguard.ChatGuard;
import com.dralelix.chatguard.FilterManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Admin command root: {@code /chatguard}.
 * <ul>
 *   <li>{@code reload} — reload the plugin configuration.</li>
 *   <li>{@code toggle <category>} — enable/disable a filter and save it to config.yml.</li>
 *   <li>{@code status} — list every filter and its current on/off state.</li>
 * </ul>
 * Tab completion suggests the root subcommands and, after {@code toggle}, the
 * current filter category names.
 */
public class ChatGuardCommand implements CommandExecutor, TabCompleter {

    private final ChatGuard plugin;
    /**
     * &4 and &7 are legacy colour codes; any colour code later in a message overrides the &7 that
     * this prefix leaves active.
     */
    private static final String PREFIX = "&4[ChatGuard] &7";
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    public ChatGuardCommand(ChatGuard plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before any argument is read, so a sender without it gets the
        // denial even for an empty or unknown subcommand. Every path returns true, so Bukkit never
        // prints the command's usage text as well.
        if (!sender.hasPermission("chatguard.admin")) {
            sender.sendMessage(LEGACY.deserialize(PREFIX + "&cYou don't have permission to use this command."));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing makes subcommands case-insensitive, so RELOAD reaches the reload branch;
        // anything it does not recognise falls through to the help text.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                plugin.reloadConfiguration();
                sender.sendMessage(LEGACY.deserialize(PREFIX + "&aConfiguration reloaded."));
            }
            case "toggle" -> {
                if (args.length < 2) {
                    sender.sendMessage(LEGACY.deserialize(PREFIX + "&cUsage: /chatguard toggle <category>"));
                    return true;
                }
                // The category is lowercased before the map lookup, so an argument of Links is
                // looked up as links.
                String cat = args[1].toLowerCase();
                FilterManager mgr = plugin.getFilterManager();
                if (!mgr.getFilters().containsKey(cat)) {
                    sender.sendMessage(LEGACY.deserialize(PREFIX + "&cUnknown category: " + cat));
                    sender.sendMessage(LEGACY.deserialize(PREFIX + "&7Valid: " + String.join(", ", mgr.getFilters().keySet())));
                    return true;
                }
                // The in-memory state is flipped first so it takes effect at once. The config
                // write below stores the same value under filters.<category>.enabled (for example
                // filters.spam.enabled), so it lasts across saves.
                boolean now = !mgr.isEnabled(cat);
                mgr.setEnabled(cat, now);
                // Persist back to config.yml
                plugin.getConfig().set("filters." + cat + ".enabled", now);
                plugin.saveConfig();
                sender.sendMessage(LEGACY.deserialize(PREFIX + "&aFilter '" + cat + "' is now "
                        + (now ? "ENABLED" : "DISABLED") + "."));
            }
            case "status" -> {
                FilterManager mgr = plugin.getFilterManager();
                sender.sendMessage(LEGACY.deserialize(PREFIX + "&6Filter status:"));
                // Categories come out in the order the manager map's key set yields them.
                mgr.getFilters().keySet().forEach(category -> {
                    String state = mgr.isEnabled(category) ? "&aENABLED" : "&cDISABLED";
                    sender.sendMessage(LEGACY.deserialize(PREFIX + "  " + category + ": " + state));
                });
            }
            default -> sendHelp(sender);
        }

        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(LEGACY.deserialize(PREFIX + "&6ChatGuard commands:"));
        sender.sendMessage(LEGACY.deserialize(PREFIX + "  /chatguard reload              - Reload config.yml"));
        sender.sendMessage(LEGACY.deserialize(PREFIX + "  /chatguard toggle <category>   - Enable/disable a filter"));
        sender.sendMessage(LEGACY.deserialize(PREFIX + "  /chatguard status              - Show filter status"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Same permission gate as onCommand, so a sender without chatguard.admin gets no
        // suggestions.
        if (!sender.hasPermission("chatguard.admin")) return List.of();
        if (args.length == 1) {
            return partial(args[0], List.of("reload", "toggle", "status"));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("toggle")) {
            Set<String> cats = plugin.getFilterManager().getFilters().keySet();
            return partial(args[1], new ArrayList<>(cats));
        }
        return List.of();
    }

    /**
     * Matches prefixes without regard to case but returns each option as spelled. An empty prefix
     * matches everything, so after "/chatguard " all three subcommands are offered, and "TO"
     * yields [toggle].
     */
    private List<String> partial(String prefix, List<String> options) {
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase().startsWith(prefix.toLowerCase())) out.add(o);
        }
        return out;
    }
}
