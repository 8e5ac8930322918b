/*
 * Runs each chat message through the registered filters in registration order and applies the
 * punishment mode configured for each filter's category. Four maps keyed by category hold the
 * filter, its enabled flag, its mode and its OffenseTracker, and registerFilter writes all four
 * together so they stay in step. process passes the text from one filter to the next, so one
 * filter's censoring changes what the next one sees. It stops at the first block and cancels the
 * event; otherwise it swaps in the censored text if anything changed. Each action is reported to
 * the player, the server logger and the plugin's filter.log.
 */
package com.dralelix.chatguard;

import com.dralelix.chatguard.filter.ChatFilter;
import com.dralelix.chatguard.filter.LinkFilter;
import com.dralelix.chatguard.filter.PersonalInfoFilter;
import com.dralelix.chatguard.filter.ProfanityFilter;
import com.dralelix.chatguard.filter.SpamFilter;
import com.dralelix.chatguard.model.Action;
import com.dralelix.chatguard.model.FilterResult;
import com.dralelix.chatguard.model.PunishmentMode;
import com.dralelix.chatguard.util.OffenseTracker;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;

/**
 * Routes chat events through all enabled filters and applies the configured punishment.
 *
 * Each filter maps to a {@link PunishmentMode}. Processing order mirrors registration order
 * (insertion-ordered LinkedHashMap).
 *
 * For WARN_THEN_BLOCK the OffenseTracker per category counts offenses.
 */
public class FilterManager {

    private final ChatGuard plugin;
    private final Logger logger;

    // category → filter
    private final Map<String, ChatFilter> filters = new LinkedHashMap<>();
    // category → enabled flag
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    // category → punishment mode
    private final Map<String, PunishmentMode> punishment = new LinkedHashMap<>();
    // category → warn-then-block tracker
    private final Map<String, OffenseTracker> trackers = new LinkedHashMap<>();

    // Warn-then-block default warning message (player-facing)
    private final String warnThenBlockWarnMessage;
    /**
     * Given to every OffenseTracker created in registerFilter; ChatGuard passes it already in
     * milliseconds.
     */
    private final long warnThenBlockWindowMillis;

    /**
     * Turns "&" colour codes in config messages into styled components for sendPlayer.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    public FilterManager(ChatGuard plugin, String warnThenBlockWarnMessage, long warnThenBlockWindowMillis) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.warnThenBlockWarnMessage = warnThenBlockWarnMessage;
        this.warnThenBlockWindowMillis = warnThenBlockWindowMillis;
    }

    // ─── Registration ───────────────────────────────────────────────────────────

    public synchronized void registerFilter(ChatFilter filter, boolean isEnabled, PunishmentMode mode) {
        // A second filter with the same category replaces the first in all four maps and gets a
        // fresh tracker, dropping its counts; LinkedHashMap keeps a replaced key's original
        // position.
        filters.put(filter.getCategory(), filter);
        enabled.put(filter.getCategory(), isEnabled);
        punishment.put(filter.getCategory(), mode);
        trackers.put(filter.getCategory(), new OffenseTracker(warnThenBlockWindowMillis));
    }

    public void setEnabled(String category, boolean on) {
        // Unknown categories are ignored, so a toggle never creates an enabled entry with no
        // filter behind it; unregistered categories read as disabled in isEnabled.
        if (enabled.containsKey(category)) enabled.put(category, on);
    }

    public boolean isEnabled(String category) {
        return enabled.getOrDefault(category, false);
    }

    public Map<String, ChatFilter> getFilters() {
        return filters;
    }

    /**
     * Called on disable; afterwards process finds no filters and lets every message through
     * unchanged.
     */
    public synchronized void clearAll() {
        filters.clear();
        enabled.clear();
        punishment.clear();
        trackers.clear();
    }

    // ─── Core processing ────────────────────────────────────────────────────────

    /**
     * Called from the AsyncChatEvent listener. May cancel the event or replace its message.
     *
     * @param event the chat event
     */
    public synchronized void process(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Serialize the original component to plain text.
        String original = PlainTextComponentSerializer.plainText().serialize(event.originalMessage());
        // Remove any §-style colour/format codes before matching.
        original = stripLegacy(original);
        // original stays untouched for logging and for the final changed-or-not check, while
        // currentMessage carries each filter's censored output into the next filter.
        String currentMessage = original;
        // Set once a filter blocks the message
        boolean wasBlocked = false;
        String blockReason = null;
        String blockCategory = null;
        List<String> allMatched = new ArrayList<>();

        for (ChatFilter filter : filters.values()) {
            String cat = filter.getCategory();

            // Check global enable toggle first, then individual bypass permission
            if (!enabled.getOrDefault(cat, false)) continue;
            // Checked per filter: chatguard.bypass skips every filter, chatguard.bypass.<category>
            // skips only that category.
            if (player.hasPermission("chatguard.bypass") || player.hasPermission("chatguard.bypass." + cat)) continue;

            // Filters receive currentMessage, so after a profanity censor the link filter checks
            // the starred text, not what the player typed.
            FilterResult result = filter.check(player, currentMessage);
            if (result.getAction() == Action.ALLOW) continue;

            // Something matched
            allMatched.addAll(result.getMatchedTerms());
            PunishmentMode mode = punishment.get(cat);
            OffenseTracker tracker = trackers.get(cat);

            switch (mode) {
                case CENSOR:
                    // A non-ALLOW result may carry no rewritten text; the message then stays as it
                    // is, but the player is still notified and the action logged.
                    if (result.getModifiedMessage() != null) {
                        currentMessage = result.getModifiedMessage();
                    }
                    sendPlayer(player, getCensorMessage(filter));
                    logFilter(player, original, result.getReason(), cat, "CENSOR");
                    break;

                case BLOCK:
                    sendPlayer(player, getBlockMessage(filter));
                    logFilter(player, original, result.getReason(), cat, "BLOCK");
                    wasBlocked = true;
                    blockReason = result.getReason();
                    blockCategory = cat;
                    break;

                case WARN_THEN_BLOCK:
                    long now = System.currentTimeMillis();
                    // Counts this player's offenses in this category using the tracker's
                    // configured window. A return of 1 only warns; 2 or more blocks, e.g. a second
                    // offense returns 2 and cancels the message.
                    int count = tracker.registerOffense(player.getUniqueId(), now);
                    if (count >= 2) {
                        // Second offense → block
                        sendPlayer(player, getBlockMessage(filter));
                        logFilter(player, original, result.getReason(), cat, "BLOCK (warn-then-block, offense #" + count + ")");
                        wasBlocked = true;
                        blockReason = result.getReason() + " (warn-then-block #" + count + ")";
                        blockCategory = cat;
                    } else {
                        // First offense → warn only
                        sendPlayer(player, warnThenBlockWarnMessage);
                        logFilter(player, original, result.getReason(), cat, "WARN (warn-then-block, offense #1)");
                    }
                    break;

                default:
                    break;
            }

            // Blocked immediately stops further checks
            if (wasBlocked) break;
        }

        if (wasBlocked) {
            // Cancelling drops the whole message, so censoring done by earlier filters no longer
            // matters.
            event.setCancelled(true);
            return;
        }

        // ── Apply final (possibly censored) message ───────────────────────────
        // The player's text is applied as plain text, so '&' codes stay literal characters.
        if (!currentMessage.equals(original)) {
            // Replaced only when some filter changed the text; the new component is a single
            // unstyled text, so styling in the player's original component is lost after a censor.
            event.message(Component.text(currentMessage));
        }
    }

    // ─── Helpers ────────────────────────────────────────────────────────────────

    private void sendPlayer(Player player, String raw) {
        // A blank configured message silences the notice while the action still happens and is
        // logged.
        if (raw == null || raw.isBlank()) return;
        player.sendMessage(LEGACY.deserialize(raw));
    }

    private String getCensorMessage(ChatFilter filter) {
        // Each typed filter has its own message config
        if (filter instanceof ProfanityFilter f) return f.getCensorMessage();
        if (filter instanceof LinkFilter f) return f.getCensorMessage();
        if (filter instanceof PersonalInfoFilter f) return f.getCensorMessage();
        // Spam has no censor text, so a spam filter set to CENSOR shows its block message.
        if (filter instanceof SpamFilter f) return f.getBlockMessage(); // spam has no censor message
        return "&cYour message was filtered.";
    }

    private String getBlockMessage(ChatFilter filter) {
        if (filter instanceof ProfanityFilter f) return f.getBlockMessage();
        if (filter instanceof LinkFilter f) return f.getBlockMessage();
        if (filter instanceof PersonalInfoFilter f) return f.getBlockMessage();
        if (filter instanceof SpamFilter f) return f.getBlockMessage();
        return "&cYour message was blocked by the chat filter.";
    }

    private void logFilter(Player player, String original, String reason, String category, String action) {
        // Records the stripped original text, not the censored version, plus category, player
        // name, action label and filter reason, with the time in Instant's UTC ISO-8601 form.
        String line = String.format("[%s] %s | player=%s | action=%s | reason=%s | message=%s",
            Instant.now(), category, player.getName(), action, reason, original);
        logger.info("[ChatGuard] " + line);
        plugin.writeFilterLog(line);
    }

    /** Strip §-style two-character colour/format codes. */
    private static String stripLegacy(String s) {
        // Removes § plus one code character (hex digit, k-o or r, either case), so "§aHi §lthere"
        // becomes "Hi there".
        return s.replaceAll("\u00a7[0-9A-FK-ORk-or]", "");
    }
}
