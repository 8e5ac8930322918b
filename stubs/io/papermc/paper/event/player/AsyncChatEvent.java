/*
 * Stand-in for the Paper API, which no registry serves here: only what ChatGuard and the
 * stand-in server call, written from those callers. It is not the real Paper code.
 */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * A player sends a chat message; listeners may replace it or cancel it.
 */
public class AsyncChatEvent extends Event implements Cancellable {

    private final Player player;
    private final Component originalMessage;
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.originalMessage = message;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public Component originalMessage() {
        return originalMessage;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
