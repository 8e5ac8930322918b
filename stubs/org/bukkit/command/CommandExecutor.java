/*
 * Stand-in for the Paper API, which no registry serves here: only what ChatGuard and the
 * stand-in server call, written from those callers. It is not the real Paper code.
 */
package org.bukkit.command;

/**
 * Runs a plug-in's command.
 */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
