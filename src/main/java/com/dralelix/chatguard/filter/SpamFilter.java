package com.dralelix.chatguard.filter;

import com.dralelix.chatguard.model.FilterResult;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A combined spam detector that targets three common spam patterns. A message that
 * trips any one of them is blocked.
 *
 * <ul>
 *   <li><b>Repeat:</b> the same message sent {@code maxRepeats} times within
 *       {@code repeatWindowMillis}.</li>
 *   <li><b>Caps:</b> the message has at least {@code capsMinLetters} letters and
 *       the share of uppercase letters reaches {@code capsPercentage}.</li>
 *   <li><b>Symbol spam:</b> a run of {@code symbolSpamLength} or more
 *       consecutive identical symbol characters.</li>
 * </ul>
 *
 * Per-player repeat history is held in memory and pruned by time on every check.
 */
public class SpamFilter extends AbstractFilter {

    private final int maxRepeats;
    private final long repeatWindowMillis;
    private final double capsPercentage;
    private final int capsMinLetters;
    private final int symbolSpamLength;
    private final String blockMessage;

    /** Per-player history of recent (message, timestamp) entries. */
    private final Map<UUID, Deque<RecentMsg>> recentMessages = new HashMap<>();

    private record RecentMsg(String normalized, long timestamp) {}

    public SpamFilter(int maxRepeats,
                      long repeatWindowMillis,
                      double capsPercentage,
                      int capsMinLetters,
                      int symbolSpamLength,
                      String blockMessage) {
        super("spam");
        this.maxRepeats = maxRepeats;
        this.repeatWindowMillis = repeatWindowMillis;
        this.capsPercentage = capsPercentage;
        this.capsMinLetters = capsMinLetters;
        this.symbolSpamLength = symbolSpamLength;
        this.blockMessage = blockMessage;
    }

    /**
     * This is synchronized because recentMessages is a plain HashMap whose deques are mutated
     * here. clearPlayer and clearAll share the same lock.
     */
    @Override
    public synchronized FilterResult check(Player player, String message) {
        UUID id = player.getUniqueId();
        long now = System.currentTimeMillis();
        String normalized = normalizeForRepeat(message);

        // --- Repeat detection ---
        Deque<RecentMsg> history = recentMessages.computeIfAbsent(id, k -> new ArrayDeque<>());
        // Drop entries older than the window
        while (!history.isEmpty() && now - history.peekFirst().timestamp > repeatWindowMillis) {
            // Entries are appended in time order, so pruning from the head stops at the first one
            // still inside the window. An entry exactly repeatWindowMillis old is kept.
            history.pollFirst();
        }
        int count = 0;
        for (RecentMsg rm : history) {
            if (rm.normalized.equals(normalized)) count++;
        }
        count++; // include current message
        // The current message is recorded even when it ends up blocked, so continued repeats keep
        // tripping the check.
        history.addLast(new RecentMsg(normalized, now));
        // Keep history bounded
        if (history.size() > 50) history.pollFirst();

        // With maxRepeats 3, the third identical message in the window blocks. Because of the
        // 50-entry cap, count never exceeds 51, so a higher maxRepeats never trips. A value of 0
        // or less disables the check, but history is still kept.
        if (maxRepeats > 0 && count >= maxRepeats) {
            // Repeat blocking returns before the caps and symbol checks. The window is shown in
            // whole seconds, so 15500 ms shows as 15s.
            return FilterResult.block(
                    getCategory(),
                    "spam: repeated message (" + count + "x in " + (repeatWindowMillis / 1000) + "s)",
                    List.of(message));
        }

        // --- Caps detection ---
        if (capsPercentage > 0 && capsMinLetters > 0) {
            int letters = 0;
            int upper = 0;
            for (char c : message.toCharArray()) {
                if (Character.isLetter(c)) {
                    letters++;
                    if (Character.isUpperCase(c)) upper++;
                }
            }
            // Messages with fewer than capsMinLetters letters are never caps-blocked, such as a
            // short "OK".
            if (letters >= capsMinLetters) {
                // Only letters count: "HELLO world!" has 10 letters, 5 of them uppercase, giving a
                // ratio of 0.5. capsPercentage is therefore a fraction such as 0.7, not 70.
                double ratio = (double) upper / letters;
                if (ratio >= capsPercentage) {
                    return FilterResult.block(
                            getCategory(),
                            "spam: excessive caps (" + (int) (ratio * 100) + "%)",
                            List.of(message));
                }
            }
        }

        // --- Symbol spam detection ---
        // Look for runs of N+ identical symbol characters (e.g., "!!!!!!!" or "......")
        if (symbolSpamLength > 0) {
            char[] chars = message.toCharArray();
            // run is the current streak of one symbol. A non-symbol resets it, and the next symbol
            // restarts it at 1.
            int run = 1;
            for (int i = 1; i < chars.length; i++) {
                if (isSpammableSymbol(chars[i])) {
                    if (chars[i] == chars[i - 1]) {
                        run++;
                        // The threshold is checked only on a repeat, so a symbolSpamLength of 1
                        // behaves like 2. With 4, "wow!!!!" blocks on the fourth '!'.
                        if (run >= symbolSpamLength) {
                            return FilterResult.block(
                                    getCategory(),
                                    "spam: symbol spam (" + repeat(chars[i], run) + ")",
                                    List.of(message));
                        }
                    } else {
                        run = 1;
                    }
                } else {
                    run = 0;
                }
            }
        }

        return FilterResult.allow();
    }

    private static String normalizeForRepeat(String s) {
        // Case and whitespace are folded, so "Hi  there " and "hi there" count as the same
        // message.
        return s.toLowerCase().replaceAll("\\s+", " ").trim();
    }

    /**
     * Only characters in this literal count. Letters, digits, whitespace and '/' never form a run.
     */
    private static boolean isSpammableSymbol(char c) {
        // Punctuation and symbol characters counted for symbol-spam runs
        return "!?,.~`@#$%^&*()_-+={}[]|:;<>'\"".indexOf(c) >= 0;
    }

    private static String repeat(char c, int n) {
        // This is only called with run >= 2, so no guard for n <= 0 is needed.
        char[] arr = new char[n];
        Arrays.fill(arr, c);
        return new String(arr);
    }

    public String getBlockMessage() { return blockMessage; }

    /** Drop a player's recent-message history. */
    public synchronized void clearPlayer(UUID id) {
        // Map entries are removed only here and in clearAll. Pruning in check can empty a deque
        // but keeps its key.
        recentMessages.remove(id);
    }

    public synchronized void clearAll() {
        recentMessages.clear();
    }
}
