/*
 * Stand-in for the Paper API, which no registry serves here: only what ChatGuard and the
 * stand-in server call, written from those callers. It is not the real Paper code.
 */
package org.bukkit.event;

/**
 * Base of every event passed to the listeners.
 */
public abstract class Event {
}
