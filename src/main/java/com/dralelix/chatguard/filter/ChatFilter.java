package com.dralelix.chatguard.filter;

import com.dralelix.chatguard.model.FilterResult;

import org.bukkit.entity.Player;

/**
 * A single, self-contained moderation rule.
 *
 * Each implementation owns its own detection logic and configuration but shares
 * a uniform {@link #check(Player, String)} contract so filters can be treated
 * polymorphically.
 */
public interface ChatFilter {

    /**
     * Identifier of the filter category, used under {@code filters.<category>}
     * in config.yml and by {@code /chatguard toggle <category>}.
     */
    String getCategory();

    /**
     * Inspect a chat message from {@code player}.
     *
     * @param player the sender
     * @param message the raw chat message text
     * @return the outcome of the check
     */
    FilterResult check(Player player, String message);
}
