/*
 * Stand-in for the Paper API, which no registry serves here: only what ChatGuard and the
 * stand-in server call, written from those callers. It is not the real Paper code.
 */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/**
 * Whoever runs a command or receives a message: a player or the console.
 */
public interface CommandSender {

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
