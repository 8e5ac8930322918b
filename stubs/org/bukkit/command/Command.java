/*
 * Stand-in for the Paper API, which no registry serves here: only what ChatGuard and the
 * stand-in server call, written from those callers. It is not the real Paper code.
 */
package org.bukkit.command;

/**
 * A command that the server runs for a sender.
 */
public abstract class Command {

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
