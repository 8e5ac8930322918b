/*
 * Stand-in for the Paper API, which no registry serves here: only what ChatGuard and the
 * stand-in server call, written from those callers. It is not the real Paper code.
 */
package org.bukkit.command;

import java.util.List;

/**
 * A command declared in plugin.yml, run by the executor that the plug-in sets; tab completion
 * goes to that executor when it is also a {@link TabCompleter}.
 */
public class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return executor instanceof TabCompleter completer
                ? completer.onTabComplete(sender, this, alias, args)
                : List.of();
    }
}
