package com.ralnevex.domain;

import com.ralnevex.api.LogEntry;
import com.ralnevex.config.NotificationConfig;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Finds the configured chat keywords and command triggers in a log entry.
 */
public class NotificationChecker {

    /**
     * What matched.
     */
    public enum Type {
        /** A chat message held notifications.chat-keywords. */
        KEYWORD,
        /** A command started with one of notifications.command-triggers. */
        COMMAND
    }

    /**
     * @param type what matched
     * @param matchedItems the keywords or triggers that matched, in config order
     */
    public record Result(Type type, Set<String> matchedItems) {
    }

    private final NotificationConfig config;

    public NotificationChecker(NotificationConfig config) {
        this.config = config;
    }

    /**
     * A CHAT entry is checked for keywords in its content, a COMMAND entry for triggers that its
     * text starts with, both ignoring case; other entries never match.
     */
    public Optional<Result> check(LogEntry entry) {
        String content = entry.content().toLowerCase(Locale.ROOT);
        return switch (entry.type()) {
            case CHAT -> match(Type.KEYWORD, config.chatKeywords(), content, String::contains);
            case COMMAND -> match(Type.COMMAND, config.commandTriggers(), content, String::startsWith);
            default -> Optional.empty();
        };
    }

    private Optional<Result> match(Type type, List<String> items, String content,
                                   BiPredicate<String, String> test) {
        Set<String> matched = new LinkedHashSet<>();
        for (String item : items) {
            if (test.test(content, item.toLowerCase(Locale.ROOT))) {
                matched.add(item);
            }
        }
        return matched.isEmpty() ? Optional.empty() : Optional.of(new Result(type, matched));
    }
}
