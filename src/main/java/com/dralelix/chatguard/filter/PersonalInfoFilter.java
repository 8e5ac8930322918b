/*
 * Finds phone numbers and email addresses with two configured regexes and censors them. check
 * records every hit, tagged phone: or email:, together with its span. It then sorts the spans by
 * start, merges the ones that overlap and replaces each remaining span. The result is a censor
 * FilterResult carrying the rewritten text and the hit list, or allow when there are no hits. The
 * censor and block messages are only stored and exposed through getters.
 */
package com.dralelix.chatguard.filter;

import com.dralelix.chatguard.model.FilterResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Detects phone numbers and email addresses in chat and censors them.
 */
public class PersonalInfoFilter extends AbstractFilter {

    private final Pattern phonePattern;
    private final Pattern emailPattern;
    private final String censorReplacement;
    private final String censorMessage;
    private final String blockMessage;

    public PersonalInfoFilter(String phoneRegex,
                              String emailRegex,
                              String censorReplacement,
                              String censorMessage,
                              String blockMessage) {
        super("personalinfo");
        this.phonePattern = Pattern.compile(phoneRegex);
        this.emailPattern = Pattern.compile(emailRegex);
        this.censorReplacement = censorReplacement;
        this.censorMessage = censorMessage;
        this.blockMessage = blockMessage;
    }

    @Override
    public FilterResult check(Player player, String message) {
        List<String> matched = new ArrayList<>();
        StringBuilder censored = new StringBuilder(message);
        // Each entry is a {start, end} pair of offsets into the original message.
        List<int[]> ranges = new ArrayList<>();

        Matcher m = phonePattern.matcher(message);
        while (m.find()) {
            matched.add("phone:" + m.group());
            ranges.add(new int[]{m.start(), m.end()});
        }

        m = emailPattern.matcher(message);
        while (m.find()) {
            matched.add("email:" + m.group());
            ranges.add(new int[]{m.start(), m.end()});
        }

        // matched keeps every hit, even overlapping ones, while ranges is merged below, so the two
        // lists can differ in length.
        if (matched.isEmpty()) return FilterResult.allow();

        // Right-to-left to keep earlier offsets valid
        ranges.sort((a, b) -> Integer.compare(b[0], a[0]));
        // Merge overlapping hits (a phone number inside an email) so each span is replaced once
        for (int i = ranges.size() - 1; i > 0; i--) {
            // The spans are sorted by descending start, so left (index i) starts no later than
            // right. With phone [10,20] and email [5,25], left=[5,25] and right=[10,20]; since
            // 25>10, left keeps end max(25,20)=25 and right is removed. Spans that only touch (end
            // equals start) stay separate.
            int[] left = ranges.get(i), right = ranges.get(i - 1);
            if (left[1] > right[0]) { left[1] = Math.max(left[1], right[1]); ranges.remove(i - 1); }
        }
        for (int[] r : ranges) {
            // A non-empty replacement is used as it is whatever the span length, which is why the
            // spans are rewritten from the right. With no replacement, the span becomes asterisks
            // of the same length, so offsets never move.
            String repl = (censorReplacement != null && !censorReplacement.isEmpty())
                    ? censorReplacement
                    : repeat('*', r[1] - r[0]);
            censored.replace(r[0], r[1], repl);
        }

        String reason = "personal info: " + String.join(", ", matched);
        return FilterResult.censor(getCategory(), censored.toString(), reason, matched);
    }

    /**
     * Returns an empty string for n of zero or less.
     */
    private static String repeat(char c, int n) {
        if (n <= 0) return "";
        char[] arr = new char[n];
        Arrays.fill(arr, c);
        return new String(arr);
    }

    public String getCensorMessage() { return censorMessage; }
    public String getBlockMessage() { return blockMessage; }
}
