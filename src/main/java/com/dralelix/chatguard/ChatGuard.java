/*
 * Boots the chat filter. On enable it writes the default config, opens an append-only filter.log,
 * builds a FilterManager from config, registers the command executor and registers itself as the
 * event listener. Each reload replaces the whole FilterManager and registers the profanity, spam,
 * link and personal-info filters in that order, which is also the order chat is checked in. Chat
 * events go straight to the manager, quit events clear per-player spam state, and the manager logs
 * back through writeFilterLog, which uses the single writer opened here.
 */
package com.dralelix.chatguard;

import com.dralelix.chatguard.command.ChatGuardCommand;
import com.dralelix.chatguard.filter.ChatFilter;
import com.dralelix.chatguard.filter.LinkFilter;
import com.dralelix.chatguard.filter.PersonalInfoFilter;
import com.dralelix.chatguard.filter.ProfanityFilter;
import com.dralelix.chatguard.filter.SpamFilter;
import com.dralelix.chatguard.model.PunishmentMode;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class ChatGuard extends JavaPlugin implements Listener {

    /**
     * Replaced wholesale by each reload, so offense counts and spam history held by the old
     * filters go with it.
     */
    private FilterManager filterManager;
    private Path logFile;
    /**
     * Stays null if opening filter.log fails; writeFilterLog checks for that and skips file
     * logging instead of throwing.
     */
    private BufferedWriter logWriter;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Opened once per enable, not per reload, so reloading config keeps appending through the
        // same writer.
        initLogFile();

        reloadConfiguration();

        // Requires a "chatguard" command in the plugin descriptor; otherwise getCommand returns
        // null and this call throws.
        getCommand("chatguard").setExecutor(new ChatGuardCommand(this));
        getServer().getPluginManager().registerEvents(this, this);

        getLogger().info("ChatGuard enabled.");
    }

    @Override
    public void onDisable() {
        if (logWriter != null) {
            // Flushing before close pushes buffered lines to the file; any IOException here is
            // swallowed.
            try { logWriter.flush(); logWriter.close(); } catch (IOException ignored) {}
        }
        if (filterManager != null) filterManager.clearAll();
        getLogger().info("ChatGuard disabled.");
    }

    // ─── Config reload ──────────────────────────────────────────────────────────

    public void reloadConfiguration() {
        // Re-reads config.yml from disk; without it getConfig would keep returning the previously
        // loaded values.
        reloadConfig();
        FileConfiguration cfg = getConfig();

        filterManager = new FilterManager(
            this,
            cfg.getString("warn-then-block.warn-message",
                "&e&lWARNING: &r&eThis type of message is not allowed. Next time you will be blocked."),
            secondsToMillis(cfg, "warn-then-block.window-seconds", 60)
        );

        // Registration order fixes check order in FilterManager.process, so a censoring profanity
        // filter rewrites the text before the spam, link and personal-info filters see it.
        registerProfanityFilter(cfg);
        registerSpamFilter(cfg);
        registerLinkFilter(cfg);
        registerPersonalInfoFilter(cfg);

        getLogger().info("ChatGuard config loaded. Filters: " + filterManager.getFilters().keySet());
    }

    private void registerProfanityFilter(FileConfiguration cfg) {
        String base = "filters.profanity.";
        boolean enabled = cfg.getBoolean(base + "enabled", true);
        // valueOf needs an exact constant name after upper-casing, so "censor" works but an
        // unknown word throws IllegalArgumentException and stops the reload part-way.
        PunishmentMode mode = PunishmentMode.valueOf(cfg.getString(base + "punishment", "CENSOR").toUpperCase());

        ProfanityFilter f = new ProfanityFilter(
            new HashSet<>(cfg.getStringList(base + "word-list")),
            cfg.getString(base + "censor-replacement", "****"),
            cfg.getString(base + "messages.censor", "&cPlease don't use profanity. Your message was censored."),
            cfg.getString(base + "messages.block", "&cYour message was blocked for profanity.")
        );
        filterManager.registerFilter(f, enabled, mode);
    }

    private void registerSpamFilter(FileConfiguration cfg) {
        String base = "filters.spam.";
        boolean enabled = cfg.getBoolean(base + "enabled", true);
        PunishmentMode mode = PunishmentMode.valueOf(cfg.getString(base + "punishment", "BLOCK").toUpperCase());

        SpamFilter f = new SpamFilter(
            cfg.getInt(base + "max-repeats", 3),
            secondsToMillis(cfg, base + "repeat-window-seconds", 10),
            cfg.getDouble(base + "caps-percentage", 0.70),
            cfg.getInt(base + "caps-min-letters", 8),
            cfg.getInt(base + "symbol-spam-length", 5),
            cfg.getString(base + "messages.block", "&cYour message was blocked for spam.")
        );
        filterManager.registerFilter(f, enabled, mode);
    }

    private void registerLinkFilter(FileConfiguration cfg) {
        String base = "filters.links.";
        boolean enabled = cfg.getBoolean(base + "enabled", true);
        PunishmentMode mode = PunishmentMode.valueOf(cfg.getString(base + "punishment", "BLOCK").toUpperCase());

        LinkFilter f = new LinkFilter(
            cfg.getString(base + "url-regex", defaultUrlRegex()),
            cfg.getString(base + "ip-regex", defaultIpRegex()),
            new HashSet<>(cfg.getStringList(base + "whitelist")),
            cfg.getString(base + "censor-replacement", "[redacted]"),
            cfg.getString(base + "messages.censor", "&cLinks are not allowed. Your link was censored."),
            cfg.getString(base + "messages.block", "&cYour message was blocked for containing a link or IP address.")
        );
        filterManager.registerFilter(f, enabled, mode);
    }

    private void registerPersonalInfoFilter(FileConfiguration cfg) {
        String base = "filters.personalinfo.";
        boolean enabled = cfg.getBoolean(base + "enabled", true);
        PunishmentMode mode = PunishmentMode.valueOf(cfg.getString(base + "punishment", "CENSOR").toUpperCase());

        PersonalInfoFilter f = new PersonalInfoFilter(
            cfg.getString(base + "phone-regex", defaultPhoneRegex()),
            cfg.getString(base + "email-regex", defaultEmailRegex()),
            cfg.getString(base + "censor-replacement", "[redacted]"),
            cfg.getString(base + "messages.censor", "&cSharing personal info is not allowed. It was censored."),
            cfg.getString(base + "messages.block", "&cYour message was blocked for containing personal information.")
        );
        filterManager.registerFilter(f, enabled, mode);
    }

    // ─── Event handling ─────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // HIGH priority with ignoreCancelled skips chat that another listener already cancelled;
        // AsyncChatEvent can arrive off the main thread, and process is synchronized for that.
        filterManager.process(event);
    }

    /**
     * Only SpamFilter state is cleared on quit; warn-then-block counts in the manager's trackers
     * survive a reconnect.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clean up spam filter per-player state
        for (ChatFilter f : filterManager.getFilters().values()) {
            if (f instanceof SpamFilter sf) {
                sf.clearPlayer(event.getPlayer().getUniqueId());
            }
        }
    }

    // ─── Logging ────────────────────────────────────────────────────────────────

    private void initLogFile() {
        logFile = getDataFolder().toPath().resolve("filter.log");
        try {
            // The data folder may not exist on a first start; createDirectories does nothing if it
            // already does.
            Files.createDirectories(getDataFolder().toPath());
            if (!Files.exists(logFile)) Files.createFile(logFile);
            // APPEND keeps lines from earlier runs instead of truncating the file.
            logWriter = Files.newBufferedWriter(logFile, StandardOpenOption.APPEND);
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not open filter.log", e);
        }
    }

    /**
     * Writes one line to filter.log. Called by FilterManager after each action.
     */
    public void writeFilterLog(String line) {
        // Null when initLogFile failed; FilterManager still reports each action to the server
        // logger, but nothing reaches the file.
        if (logWriter == null) return;
        try {
            logWriter.write(line);
            logWriter.newLine();
            // Flushed per line, so entries are in the file at once rather than only when the
            // buffer fills or onDisable closes it.
            logWriter.flush();
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not write to filter.log", e);
        }
    }

    // ─── Accessors ──────────────────────────────────────────────────────────────

    public FilterManager getFilterManager() { return filterManager; }

    // ─── Helpers ────────────────────────────────────────────────────────────────

    private static long secondsToMillis(FileConfiguration cfg, String path, long defSeconds) {
        // Multiplies the configured or default seconds by 1000, so 10 becomes 10000.
        return cfg.getLong(path, defSeconds) * 1000L;
    }

    private static String defaultUrlRegex() {
        return "(?i)\\b((https?://|www\\.)[\\w\\-]+(\\.[\\w\\-]+)+[/#?\\w\\-?=&%.,~]*)\\b";
    }

    private static String defaultIpRegex() {
        // Four dot-separated octets, each limited to 0-255, with an optional :port of up to five
        // digits.
        return "\\b(?:(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)(?::\\d{1,5})?\\b";
    }

    private static String defaultPhoneRegex() {
        // Optional one-to-three-digit prefix, then two or three groups of two to four digits
        // (optionally in parentheses) and a final three or four digits, separated by space, dot or
        // hyphen.
        return "(?i)(?:\\+?\\d{1,3}[\\s.-]?)?(?:\\(?\\d{2,4}\\)?[\\s.-]?){2,3}\\d{3,4}";
    }

    private static String defaultEmailRegex() {
        return "(?i)\\b[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}\\b";
    }
}
