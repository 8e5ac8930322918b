package com.dralelix.chatguard.filter;

import com.dralelix.chatguard.model.FilterResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Word-based profanity filter that:
 * <ol>
 *   <li>Splits the message into tokens using whitespace and punctuation as boundaries
 *       (so a blocked word must exist as its own token — substrings inside larger
 *       words are ignored).</li>
 *   <li>Normalizes each token (leetspeak/symbol-substitution decoding + lowercase)
 *       before checking it against the blocked word set.</li>
 *   <li>Replaces matched tokens with the configured censor replacement, or with
 *       asterisks of the same length when none is set.</li>
 * </ol>
 *
 * The blocked word list is held entirely in memory for fast lookup.
 */
public class ProfanityFilter extends AbstractFilter {

    private final Set<String> blockedWords = new HashSet<>();
    private final String censorReplacement;
    private final String censorMessage;
    private final String blockMessage;

    /** Character substitutions used to decode leetspeak / symbol-spam evasions. */
    private static final Map<Character, Character> LEET = Map.ofEntries(
            Map.entry('@', 'a'),
            Map.entry('0', 'o'),
            Map.entry('1', 'i'),
            Map.entry('3', 'e'),
            Map.entry('4', 'a'),
            Map.entry('$', 's'),
            Map.entry('7', 't'),
            Map.entry('5', 's')
    );

    public ProfanityFilter(Set<String> blockedWords,
                           String censorReplacement,
                           String censorMessage,
                           String blockMessage) {
        super("profanity");
        for (String w : blockedWords) {
            if (w != null && !w.isBlank()) {
                // Entries get the same normalize and lowercase as chat tokens, so a list word
                // "c@t" and a token "CAT" both compare as "cat".
                this.blockedWords.add(normalize(w).toLowerCase());
            }
        }
        this.censorReplacement = censorReplacement;
        this.censorMessage = censorMessage;
        this.blockMessage = blockMessage;
    }

    @Override
    public FilterResult check(Player player, String message) {
        List<String> matched = new ArrayList<>();

        // Build censored string by replacing tokens in the ORIGINAL message
        // (so we don't lose the rest of the text — only the blocked words).
        StringBuilder censored = new StringBuilder(message);
        // Length change from earlier replacements, applied to later token offsets
        int offset = 0;

        // Walk through tokens with offsets to rewrite them in place.
        Matcher wordMatcher = Pattern.compile("(?:[^\\s\\p{Punct}]|[@$])+").matcher(message);
        // Tokens are runs of characters that are neither whitespace nor ASCII punctuation. '@' and
        // '$' are re-admitted because LEET decodes them, so "c@t" stays one token while "c.a.t"
        // splits into three and is not caught.
        while (wordMatcher.find()) {
            String originalWord = wordMatcher.group();
            String normWord = normalize(originalWord).toLowerCase();
            // This is whole-token equality only, so "cats" does not match a blocked "cat".
            if (blockedWords.contains(normWord)) {
                // The original spelling is recorded, such as "C@T", not the normalized form.
                matched.add(originalWord);
                int start = wordMatcher.start();
                int end = wordMatcher.end();
                String repl = (censorReplacement != null && !censorReplacement.isEmpty())
                        ? censorReplacement
                        : repeat('*', end - start);
                // Match offsets refer to the unchanged message, so they are shifted by the
                // accumulated offset to index into censored.
                censored.replace(start + offset, end + offset, repl);
                // For example, replacing a 5-character token with a 3-character replacement adds
                // -2, so the next token's start moves 2 left in censored.
                offset += repl.length() - (end - start);
            }
        }

        if (matched.isEmpty()) {
            return FilterResult.allow();
        }

        String reason = "profanity: " + String.join(", ", matched);
        return FilterResult.censor(getCategory(), censored.toString(), reason, matched);
    }

    /**
     * Apply LEET substitutions to a token so that symbol/digit variants of a word
     * decode to the same form as the blocked word list.
     */
    private static String normalize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // The mapping is many-to-one: '4' and '@' both become 'a', and "1337" normalizes to
            // "ieet". Characters not in LEET pass through unchanged.
            sb.append(LEET.getOrDefault(c, c));
        }
        return sb.toString();
    }

    private static String repeat(char c, int n) {
        if (n <= 0) return "";
        char[] arr = new char[n];
        Arrays.fill(arr, c);
        return new String(arr);
    }

    public String getCensorMessage() { return censorMessage; }
    public String getBlockMessage() { return blockMessage; }
}
