package com.dralelix.chatguard.filter;

/**
 * Convenience base class that stores the {@link #getCategory()} value supplied
 * at construction time. Keeps each concrete filter's category declaration in a
 * single place.
 */
public abstract class AbstractFilter implements ChatFilter {

    private final String category;

    /**
     * Subclasses pass a fixed key such as "links", which names their filters.<category> config
     * section.
     */
    protected AbstractFilter(String category) {
        this.category = category;
    }

    @Override
    public String getCategory() {
        return category;
    }
}
