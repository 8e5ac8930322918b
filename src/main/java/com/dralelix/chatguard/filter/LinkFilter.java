package com.dralelix.chatguard.filter;

import com.dralelix.chatguard.model.FilterResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Detects URLs and IP addresses in chat using the configured patterns and
 * censors them. Hits containing a whitelist entry are ignored.
 *
 * Each matched URL/IP is replaced by the configured censor replacement, or by
 * asterisks of the same length when no replacement is set.
 */
public class LinkFilter extends AbstractFilter {

    private final Pattern urlPattern;
    private final Pattern ipPattern;
    private final Set<String> whitelist;
    private final String censorReplacement;
    private final String censorMessage;
    private final String blockMessage;

    public LinkFilter(String urlRegex,
                      String ipRegex,
                      Set<String> whitelist,
                      String censorReplacement,
                      String censorMessage,
                      String blockMessage) {
        super("links");
        // An invalid configured regex throws PatternSyntaxException here, so the filter is never
        // built.
        this.urlPattern = Pattern.compile(urlRegex);
        this.ipPattern = Pattern.compile(ipRegex);
        // Store whitelist entries lowercased for case-insensitive substring matching
        this.whitelist = new HashSet<>();
        for (String w : whitelist) {
            // Null and blank entries are dropped, because an empty entry would be contained in
            // every hit and exempt all links.
            if (w != null && !w.isBlank()) this.whitelist.add(w.toLowerCase());
        }
        this.censorReplacement = censorReplacement;
        this.censorMessage = censorMessage;
        this.blockMessage = blockMessage;
    }

    @Override
    public FilterResult check(Player player, String message) {
        List<String> matched = new ArrayList<>();
        StringBuilder censored = new StringBuilder(message);
        // Ranges are collected first and replaced afterwards, right-to-left
        List<int[]> ranges = new ArrayList<>();

        // Find URLs
        Matcher m = urlPattern.matcher(message);
        while (m.find()) {
            String hit = m.group();
            // The whitelist is checked per hit. An IP inside a whitelisted URL is still censored
            // unless the IP text itself contains an entry.
            if (isWhitelisted(hit)) continue;
            matched.add("url:" + hit);
            ranges.add(new int[]{m.start(), m.end()});
        }

        // Find IPs (independent scan, may overlap with URL on dotted-quad URLs)
        m = ipPattern.matcher(message);
        while (m.find()) {
            String hit = m.group();
            if (isWhitelisted(hit)) continue;
            matched.add("ip:" + hit);
            ranges.add(new int[]{m.start(), m.end()});
        }

        if (matched.isEmpty()) {
            return FilterResult.allow();
        }

        // Replace ranges right-to-left so earlier indices remain valid
        ranges.sort((a, b) -> Integer.compare(b[0], a[0]));
        // Merge overlapping hits (a URL holding an IP) so each span is replaced once
        for (int i = ranges.size() - 1; i > 0; i--) {
            // Index i holds the span starting further left. After a removal the merged span sits
            // at i-1 and is compared again, so chains of overlaps collapse into one.
            int[] left = ranges.get(i), right = ranges.get(i - 1);
            // For example, [0,20) and [8,15) sort to [[8,15],[0,20]], and [0,20] absorbs [8,15].
            // Spans that only touch (end equals next start) stay separate.
            if (left[1] > right[0]) { left[1] = Math.max(left[1], right[1]); ranges.remove(i - 1); }
        }
        for (int[] r : ranges) {
            // A set replacement stands in for the whole merged span whatever its length. Asterisks
            // keep the message length unchanged.
            String repl = (censorReplacement != null && !censorReplacement.isEmpty())
                    ? censorReplacement
                    : repeat('*', r[1] - r[0]);
            censored.replace(r[0], r[1], repl);
        }

        String reason = "links/ips: " + String.join(", ", matched);
        // When the scans overlap, matched holds both the url: and the ip: entry for one merged
        // span.
        return FilterResult.censor(getCategory(), censored.toString(), reason, matched);
    }

    /**
     * This is a substring match on the lowercased hit, so a short entry exempts any hit containing
     * it anywhere.
     */
    private boolean isWhitelisted(String hit) {
        String lower = hit.toLowerCase();
        for (String w : whitelist) {
            if (lower.contains(w)) return true;
        }
        return false;
    }

    private static String repeat(char c, int n) {
        // A zero-width regex match gives n == 0 and an empty replacement.
        if (n <= 0) return "";
        char[] arr = new char[n];
        Arrays.fill(arr, c);
        return new String(arr);
    }

    public String getCensorMessage() { return censorMessage; }
    public String getBlockMessage() { return blockMessage; }
}
