/*
 * Handles the count subcommand. It turns a word and an optional player name into query criteria,
 * asks the query use case for a matching count, and messages the sender when the count arrives.
 * With no arguments it only prints usage. Tab completion offers online player names, and only for
 * the second argument.
 */
package com.ralnevex.commands.subcommands;

import com.ralnevex.commands.Subcommand;
import com.ralnevex.core.ports.in.query.LogQueryCriteria;
import com.ralnevex.core.ports.in.query.QueryLogsUseCase;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /ccl count <word> [player]} — counts word occurrences in chat logs.
 *
 * <p>Runs the query asynchronously via {@link QueryLogsUseCase#count(LogQueryCriteria)}
 * and reports the result back to the sender once the query completes.
 *
 * <p>Requires {@code ralnevex.statistics} permission.
 */
public class CountSubcommand implements Subcommand {

    private static final Component PREFIX = Component.text("[RalneVex] ", NamedTextColor.GOLD);

    private final QueryLogsUseCase queryLogsUseCase;

    public CountSubcommand(QueryLogsUseCase queryLogsUseCase) {
        this.queryLogsUseCase = Objects.requireNonNull(queryLogsUseCase,
            "queryLogsUseCase must not be null");
    }

    @Override
    public String getName() {
        return "count";
    }

    @Override
    public String getPermission() {
        return "ralnevex.statistics";
    }

    @Override
    public String getUsage() {
        return "/ccl count <word> [player]";
    }

    @Override
    public String getDescription() {
        return "Count occurrences of a word in chat logs";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // When no word is given, the usage is shown and true is still returned, which the
        // interface treats as handled.
        if (args.length < 1) {
            sender.sendMessage(PREFIX.append(
                Component.text("Usage: " + getUsage(), NamedTextColor.RED)));
            return true;
        }

        String word = args[0];
        // Arguments past the second are ignored, and the word is a single token. For "/ccl count
        // hello Steve extra" the word is "hello" and the player is "Steve".
        String playerName = args.length > 1 ? args[1] : null;

        LogQueryCriteria.Builder criteriaBuilder = LogQueryCriteria.builder()
            .contentSearch(word);
        // The player filter is added only when a name was typed. Without it the count covers every
        // player and the reply says "globally".
        if (playerName != null) {
            criteriaBuilder.playerName(playerName);
        }
        LogQueryCriteria criteria = criteriaBuilder.build();

        // Returns before the count completes. The reply is sent from the future's callback, on
        // whichever thread completes it.
        queryLogsUseCase.count(criteria)
            .thenAccept(count -> {
                Component message;
                if (playerName != null) {
                    message = Component.text(
                        String.format("Word '%s' was used %d time(s) by %s.", word, count, playerName),
                        NamedTextColor.GREEN);
                } else {
                    message = Component.text(
                        String.format("Word '%s' was used %d time(s) globally.", word, count),
                        NamedTextColor.GREEN);
                }
                sender.sendMessage(PREFIX.append(message));
            })
            .exceptionally(ex -> {
                // The failure cause is not shown to the sender. This branch also covers an
                // exception thrown while building the reply above.
                sender.sendMessage(PREFIX.append(Component.text(
                    "Failed to count word occurrences.", NamedTextColor.RED)));
                return null;
            });

        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // args[0] is the word — no suggestions for free text.
        // args[1] would be an optional player name — suggest online players.
        if (args.length == 2) {
            // Matching is a case-insensitive prefix test. Typing "st" suggests both "Steve" and
            // "STAN"; an empty partial suggests every online player.
            String partial = args[1].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(partial))
                .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
