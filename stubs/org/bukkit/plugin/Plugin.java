/*
 * Stand-in for the Paper API, which no registry serves here: only what ChatGuard and the
 * stand-in server call, written from those callers. It is not the real Paper code.
 */
package org.bukkit.plugin;

/**
 * A plug-in loaded by the server.
 */
public interface Plugin {
}
