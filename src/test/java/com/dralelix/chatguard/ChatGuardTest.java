package com.dralelix.chatguard;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralelix.chatguard.filter.SpamFilter;
import com.dralelix.chatguard.model.Action;
import com.dralelix.chatguard.util.ColorUtils;
import com.dralelix.chatguard.util.OffenseTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of ChatGuard, each typed into the stand-in server's console with the plug-in enabled in
 * a server folder of its own; the nested classes hold the rules the jobs rest on.
 */
class ChatGuardTest {

    /**
     * A new folder for each test, so config.yml and filter.log start from the plug-in's resource
     * defaults every time.
     */
    @TempDir
    Path dir;

    /**
     * The real stdout, kept so that stop can restore it after each test.
     */
    private final PrintStream stdout = System.out;
    /**
     * Everything printed to the console. The PrintStream that wraps it auto-flushes, so each
     * println arrives at once.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Redirecting before Server.start keeps the enable messages in the buffer, which
        // startAndStop reads without any typed line.
        System.setOut(new PrintStream(printed, true, UTF_8));
        server = Server.start(dir);
    }

    @AfterEach
    void stop() {
        // Stopping before restoring stdout sends the disable output to the buffer rather than the
        // terminal.
        server.stop();
        System.setOut(stdout);
    }

    // ─── Helpers ────────────────────────────────────────────────────────────────

    /** Types the console lines and returns what they printed. */
    private String type(String... lines) {
        // Cleared first, so the returned text holds only what these lines printed.
        printed.reset();
        for (String line : lines) server.type(line);
        return printed.toString(UTF_8);
    }

    /** Asserts that the console printed exactly this line. */
    private static void assertLine(String out, String line) {
        // Matches a whole line exactly, not a substring, and shows the full output when the
        // assertion fails.
        assertTrue(out.lines().anyMatch(line::equals), out);
    }

    private Path data(String file) {
        // Files live in plugins/ChatGuard, the folder the server builds from the name in
        // plugin.yml.
        return dir.resolve("plugins/ChatGuard").resolve(file);
    }

    /** Edits config.yml as an admin would, then runs /chatguard reload. */
    private void configure(String path, Object value) throws IOException {
        // A missing file loads as an empty configuration, and set creates nested sections along
        // the dotted path.
        FileConfiguration cfg = FileConfiguration.load(data("config.yml"));
        cfg.set(path, value);
        cfg.save(data("config.yml"));
        // The reload is checked, because later lines would otherwise still run under the old
        // settings.
        assertTrue(type("/chatguard reload").contains("Configuration reloaded."));
    }

    // ─── Jobs ───────────────────────────────────────────────────────────────────

    @Test
    void startAndStop() {
        // The buffer has not been reset since start, so it still holds the enable output.
        String started = printed.toString(UTF_8);
        assertTrue(started.contains("Filters: [profanity, spam, links, personalinfo]"));
        assertTrue(started.contains("ChatGuard enabled."));
        assertTrue(Files.exists(data("config.yml")) && Files.exists(data("filter.log")));
        printed.reset();
        server.stop();
        assertTrue(printed.toString(UTF_8).contains("ChatGuard disabled."));
    }

    @Test
    void profanityIsCensored() {
        String out = type("bob: you are a sh1t", "alice: a class act");
        assertLine(out, "[to bob] Please don't use profanity. Your message was censored.");
        assertLine(out, "<bob> you are a ****");
        assertLine(out, "<alice> a class act");
        assertFalse(out.contains("[to alice]"));
    }

    @Test
    void spamIsBlocked() {
        String out = type("bob: hello", "bob: hello", "bob: hello", "bob: STOP SHOUTING", "bob: wow!!!!!", "bob: fine");
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one equals
        // the number of matches. Of the six lines, two hellos and fine pass, so the third hello,
        // the capitals line and the exclamation line are the three blocked.
        assertEquals(3, out.split("\\[blocked] <bob>", -1).length - 1);
        assertEquals(2, out.split("<bob> hello", -1).length - 1);
        assertLine(out, "[to bob] Your message was blocked for spam.");
        assertLine(out, "<bob> fine");
    }

    @Test
    void linksAreBlockedOrCensored() throws IOException {
        // Under the default links punishment, both a bare domain and an IP with a port are
        // blocked.
        String out = type("bob: see www.site.net", "bob: join 10.0.0.1:25565");
        assertEquals(2, out.split("\\[blocked] <bob>", -1).length - 1);
        configure("filters.links.punishment", "CENSOR");
        configure("filters.links.whitelist", List.of("example.com"));
        // With CENSOR set and example.com whitelisted, the other URL becomes [redacted] while the
        // listed domain passes unchanged.
        out = type("bob: see http://site.net/x", "bob: see www.example.com");
        assertLine(out, "<bob> see [redacted]");
        assertLine(out, "<bob> see www.example.com");
    }

    @Test
    void personalInfoIsCensored() {
        assertLine(type("bob: call 555-123-4567 or mail a@b.com"), "<bob> call [redacted] or mail [redacted]");
    }

    @Test
    void warnThenBlockWarnsFirst() throws IOException {
        configure("filters.profanity.punishment", "WARN_THEN_BLOCK");
        // The first offence is only warned and passes uncensored; the second is blocked.
        String out = type("bob: oh shit", "bob: shit again");
        assertLine(out, "[to bob] WARNING: This type of message is not allowed. Next time you will be blocked.");
        assertLine(out, "<bob> oh shit");
        assertLine(out, "[blocked] <bob>");
    }

    @Test
    void bypassPermissions() {
        // bob holds the general bypass and passes everything, but carl bypasses only profanity, so
        // his link is still blocked.
        String out = type("perm bob chatguard.bypass", "perm carl chatguard.bypass.profanity",
                "bob: shit www.site.net", "carl: shit", "carl: www.site.net");
        assertLine(out, "<bob> shit www.site.net");
        assertLine(out, "<carl> shit");
        assertLine(out, "[blocked] <carl>");
    }

    @Test
    void actionsAreLogged() throws IOException {
        String out = type("bob: you are a sh1t");
        // The same line goes to filter.log and to the console, with its fields separated by " | ".
        String line = "profanity | player=bob | action=CENSOR | reason=profanity: sh1t | message=you are a sh1t";
        assertTrue(Files.readString(data("filter.log")).contains(line));
        assertTrue(out.contains(line));
    }

    @Test
    void reloadAppliesEditedConfig() throws IOException {
        // Replacing the word list drops the default words, so "shit" passes while the BLOCK
        // punishment stops "heck".
        configure("filters.profanity.word-list", List.of("heck"));
        configure("filters.profanity.punishment", "BLOCK");
        String out = type("bob: heck", "bob: shit");
        assertLine(out, "[blocked] <bob>");
        assertLine(out, "<bob> shit");
    }

    @Test
    void toggleFlipsAndSavesFilter() throws Exception {
        // The category is matched regardless of case: PROFANITY toggles profanity.
        String out = type("/chatguard toggle", "/chatguard toggle nope", "/chatguard toggle PROFANITY", "bob: shit");
        assertTrue(out.contains("Usage: /chatguard toggle <category>"));
        assertTrue(out.contains("Unknown category: nope"));
        assertTrue(out.contains("Valid: profanity, spam, links, personalinfo"));
        assertTrue(out.contains("Filter 'profanity' is now DISABLED."));
        assertLine(out, "<bob> shit");
        // The filter stays disabled after a reload, so the toggle was written to config.yml.
        assertLine(type("/chatguard reload", "bob: shit"), "<bob> shit");
        server.stop();
        // Restarting in the same folder reads the saved toggle, and the @AfterEach stop then acts
        // on this new server.
        server = Server.start(dir);
        out = type("/chatguard toggle profanity", "bob: shit");
        assertTrue(out.contains("Filter 'profanity' is now ENABLED."));
        assertLine(out, "<bob> ****");
    }

    @Test
    void statusListsFilters() {
        String out = type("/chatguard toggle spam", "/chatguard status");
        assertTrue(out.contains("profanity: ENABLED"));
        assertTrue(out.contains("spam: DISABLED"));
        assertTrue(out.contains("links: ENABLED"));
        assertTrue(out.contains("personalinfo: ENABLED"));
    }

    @Test
    void helpAndAdminPermission() {
        String out = type("/chatguard", "/chatguard what");
        // Both a bare /chatguard and an unknown subcommand print the help.
        assertEquals(2, out.split("ChatGuard commands:", -1).length - 1);
        // A chat line starting with "/" runs as a command from bob, who lacks the admin
        // permission.
        assertLine(type("bob: /chatguard status"), "[to bob] [ChatGuard] You don't have permission to use this command.");
    }

    @Test
    void tabCompletion() {
        // Without chatguard.admin no completions are offered, and the empty list prints as "[]".
        assertLine(type("tab bob /chatguard "), "[]");
        String out = type("perm bob chatguard.admin", "tab bob /chatguard ", "tab bob /chatguard toggle p");
        assertLine(out, "[reload, toggle, status]");
        // The prefix "p" leaves the two categories starting with p, in category order.
        assertLine(out, "[profanity, personalinfo]");
    }

    @Test
    void quitClearsSpamHistory() {
        // Quitting clears bob's history, so the hello after the quit is not treated as a third
        // repeat.
        assertFalse(type("bob: hello", "bob: hello", "quit bob", "bob: hello").contains("[blocked]"));
    }

    @Test
    void colorHelpers() {
        assertEquals("§aHi", ColorUtils.colorize("&aHi"));
        // Both § and & colour codes are removed, and &L shows that an upper-case code letter is
        // removed too.
        assertEquals("Hi there", ColorUtils.stripColor("§aHi &Lthere"));
    }

    // ─── Rules ──────────────────────────────────────────────────────────────────

    /** The filters' rules, and the slips mended in them. */
    @Nested
    class Filters {

        @Test
        void profanityMatchesWholeTokensInAnyCase() {
            // The match ignores case, and longer words that contain a match elsewhere in them are
            // left alone.
            assertLine(type("bob: SHIT, glass passes"), "<bob> ****, glass passes");
        }

        @Test
        void profanityDecodesAtAndDollar() {
            // @ and $ are read as a and s. The mark is always four stars: both sh1t (four
            // characters) and @ss (three) become ****.
            String out = type("bob: you @ss", "carl: $hit");
            assertLine(out, "<bob> you ****");
            assertLine(out, "<carl> ****");
        }

        @Test
        void urlHoldingAnIpIsRedactedOnce() throws IOException {
            configure("filters.links.punishment", "CENSOR");
            // A URL whose host is an IP fits both patterns, yet yields a single [redacted].
            assertLine(type("bob: visit http://1.2.3.4 now"), "<bob> visit [redacted] now");
        }

        @Test
        void phoneInsideEmailIsRedactedOnce() {
            // The digits inside the email also look like a phone number, but the whole address
            // becomes a single [redacted].
            assertLine(type("bob: mail me at 12345678@qq.com"), "<bob> mail me at [redacted]");
        }

        @Test
        void spamRepeatWindowAndCapsMinimum() throws InterruptedException {
            Player bob = server.player("bob");
            SpamFilter spam = new SpamFilter(3, 200, 0.70, 8, 5, "");
            spam.check(bob, "hi");
            spam.check(bob, "hi");
            // The 300 ms sleep outlasts the 200 ms window, so the two earlier hi's expire and the
            // third passes.
            Thread.sleep(300);
            assertEquals(Action.ALLOW, spam.check(bob, "hi").getAction());
            assertEquals(Action.ALLOW, spam.check(bob, "ABCDEFG").getAction());
            // Seven capitals pass and eight are blocked, which matches the 8 passed to the
            // constructor.
            assertEquals(Action.BLOCK, spam.check(bob, "ABCDEFGH").getAction());
            // Only 3 of its 19 letters are capitals, far under 0.70, so the line passes.
            assertEquals(Action.ALLOW, spam.check(bob, "wait.... Hello There Folks").getAction());
        }

        @Test
        void spamHistoryHoldsWhilePlayersChatAtOnce() throws Exception {
            // A 10,000 ms window keeps each player's three checks inside the same window.
            SpamFilter spam = new SpamFilter(3, 10_000, 0.70, 8, 5, "");
            // 16,000 players split into 8 slices of 2,000, one slice per pool thread; a lost
            // history update would let some third "hi" pass.
            List<Player> players = IntStream.range(0, 16_000).mapToObj(i -> server.player("p" + i)).toList();
            ExecutorService pool = Executors.newFixedThreadPool(8);
            try {
                List<Future<Boolean>> thirdBlocked = new ArrayList<>();
                for (int t = 0; t < 8; t++) {
                    List<Player> mine = players.subList(t * 2000, (t + 1) * 2000);
                    thirdBlocked.add(pool.submit(() -> mine.stream().allMatch(p -> {
                        spam.check(p, "hi");
                        spam.check(p, "hi");
                        return spam.check(p, "hi").getAction() == Action.BLOCK;
                    })));
                }
                // get rethrows, wrapped, any exception that a task threw.
                for (Future<Boolean> blocked : thirdBlocked) assertTrue(blocked.get());
            } finally {
                // The pool is shut down in finally, so its threads end even when an assertion
                // fails.
                pool.shutdownNow();
            }
        }

        @Test
        void warnThenBlockWindow() {
            OffenseTracker tracker = new OffenseTracker(1000);
            UUID id = UUID.randomUUID();
            assertEquals(1, tracker.registerOffense(id, 0));
            // A gap of exactly 1000 ms from the first offence still counts, giving 2.
            assertEquals(2, tracker.registerOffense(id, 1000));
            // The call at 1001 ms starts a new count at 1.
            assertEquals(1, tracker.registerOffense(id, 1001));
        }
    }
}
