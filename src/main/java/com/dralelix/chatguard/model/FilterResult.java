/*
 * Immutable outcome of filtering chat text, built only through the allow, censor and block
 * factories, which fix the action and decide which fields stay null. Callers check the action
 * first, then read the category, reason and matched terms, and the replacement text for CENSOR
 * only.
 */
package com.dralelix.chatguard.model;

import java.util.List;

public final class FilterResult {

    private final Action action;
    private final String modifiedMessage;
    private final String reason;
    private final String category;
    private final List<String> matchedTerms;

    private FilterResult(Action action,
                         String modifiedMessage,
                         String reason,
                         String category,
                         List<String> matchedTerms) {
        this.action = action;
        this.modifiedMessage = modifiedMessage;
        this.reason = reason;
        this.category = category;
        // A null list becomes an empty one, and any other list is copied unmodifiably, so
        // getMatchedTerms never returns null and later edits to the caller's list do not show
        // here; List.copyOf throws on null elements.
        this.matchedTerms = matchedTerms == null
                ? List.of()
                : List.copyOf(matchedTerms);
    }

    /**
     * Every text field is null and the matched terms are empty.
     */
    public static FilterResult allow() {
        return new FilterResult(Action.ALLOW, null, null, null,
                null);
    }

    public static FilterResult censor(String category,
                                      String modifiedMessage,
                                      String reason,
                                      List<String> matchedTerms) {
        return new FilterResult(Action.CENSOR, modifiedMessage, reason,
                category, matchedTerms);
    }

    /**
     * No modified message is kept, so getModifiedMessage returns null.
     */
    public static FilterResult block(String category,
                                     String reason,
                                     List<String> matchedTerms) {
        return new FilterResult(Action.BLOCK, null, reason, category,
                matchedTerms);
    }

    public Action getAction() {
        return action;
    }

    public String getModifiedMessage() {
        return modifiedMessage;
    }

    public String getReason() {
        return reason;
    }

    public String getCategory() {
        return category;
    }

    public List<String> getMatchedTerms() {
        return matchedTerms;
    }

    @Override
    public String toString() {
        return "FilterResult{action=" + action +
                ", category=" + category +
                ", reason=" + reason +
                ", matched=" + matchedTerms + "}";
    }
}
