/*
 * Dispatches the plugin's root command to a fixed list of subcommands and completes their names. A
 * call first resolves the subcommand named by the first argument, then checks its permission, and
 * only then passes on the remaining arguments. Errors are sent as red lines after a gold prefix.
 * Help and completion both show only the subcommands the sender may use, in list order.
 */
package com.ralnevex.commands;

import com.ralnevex.shared.types.CommandError;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Executor and tab completer of {@code /ralnevex} (alias {@code /ccl}).
 *
 * <p>With no argument it lists the subcommands the sender may use; otherwise the first argument
 * names a subcommand, ignoring case, which gets the remaining arguments.
 */
public class RalneVexCommandExecutor implements CommandExecutor, TabCompleter {

    private static final Component PREFIX = Component.text("[RalneVex] ", NamedTextColor.GOLD);

    private final List<Subcommand> subcommands;

    public RalneVexCommandExecutor(List<Subcommand> subcommands) {
        // Keeps an unmodifiable copy, so the order given here is the order of help lines,
        // completions and the available-names list. List.copyOf also rejects null elements.
        this.subcommands = List.copyOf(Objects.requireNonNull(subcommands, "subcommands must not be null"));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        Optional<Subcommand> found = find(args[0]);
        if (found.isEmpty()) {
            // The error carries only the sender's permitted names, so the console may get "reload,
            // count, clear" while a player with no permissions gets an empty list.
            sendError(sender, new CommandError.SubcommandNotFound(args[0], permittedNames(sender)));
            return true;
        }

        Subcommand subcommand = found.get();
        if (!sender.hasPermission(subcommand.getPermission())) {
            sendError(sender, new CommandError.NoPermission(subcommand.getPermission()));
            return true;
        }
        // The subcommand's own result is returned, and it receives the arguments without its own
        // name: for "ccl count hi" it gets just ["hi"].
        return subcommand.execute(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Names are matched by prefix against the lower-cased partial, so "C" as well as "c"
            // offers count and clear.
            String partial = args[0].toLowerCase(Locale.ROOT);
            return permittedNames(sender).stream()
                    .filter(name -> name.startsWith(partial))
                    .toList();
        }
        // Deeper arguments go to the subcommand only when it exists and the sender holds its
        // permission; otherwise nothing is offered.
        if (args.length > 1) {
            return find(args[0])
                    .filter(subcommand -> sender.hasPermission(subcommand.getPermission()))
                    .map(subcommand -> subcommand.tabComplete(sender, Arrays.copyOfRange(args, 1, args.length)))
                    .orElse(Collections.emptyList());
        }
        return Collections.emptyList();
    }

    private void sendHelp(CommandSender sender) {
        List<Subcommand> permitted = permitted(sender);
        // A sender allowed no subcommand gets the no-permission error instead of an empty command
        // list.
        if (permitted.isEmpty()) {
            sendError(sender, new CommandError.NoPermission("ralnevex"));
            return;
        }
        sender.sendMessage(PREFIX.append(Component.text("Commands:", NamedTextColor.YELLOW)));
        for (Subcommand subcommand : permitted) {
            sender.sendMessage(Component.text(subcommand.getUsage(), NamedTextColor.AQUA)
                    .append(Component.text(" - " + subcommand.getDescription(), NamedTextColor.WHITE)));
        }
    }

    private void sendError(CommandSender sender, CommandError error) {
        sender.sendMessage(PREFIX.append(Component.text(error.userMessage(), NamedTextColor.RED)));
    }

    private Optional<Subcommand> find(String name) {
        return subcommands.stream()
                .filter(subcommand -> subcommand.getName().equalsIgnoreCase(name))
                .findFirst();
    }

    private List<Subcommand> permitted(CommandSender sender) {
        return subcommands.stream()
                .filter(subcommand -> sender.hasPermission(subcommand.getPermission()))
                .toList();
    }

    private List<String> permittedNames(CommandSender sender) {
        return permitted(sender).stream().map(Subcommand::getName).toList();
    }
}
