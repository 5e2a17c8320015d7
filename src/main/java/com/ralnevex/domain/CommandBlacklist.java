package com.ralnevex.domain;

import com.ralnevex.config.BlacklistConfig;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Decides which commands are kept out of the logs.
 *
 * <p>Each entry of {@link BlacklistConfig#commands()} is a regex for a command label. A command is
 * blacklisted when its label, the text before the first space, matches one entry in full,
 * ignoring case: with "/login" listed, "/LOGIN secret" is blacklisted and "/lobby" is not.
 */
public class CommandBlacklist {

    private final List<Pattern> patterns;

    public CommandBlacklist(BlacklistConfig config) {
        this.patterns = config.commands().stream()
                .map(command -> Pattern.compile(command, Pattern.CASE_INSENSITIVE))
                .toList();
    }

    /**
     * @param command the full command text as typed, e.g. "/login secret"
     * @return true if the command must not be logged
     */
    public boolean isBlacklisted(String command) {
        String trimmed = command.trim();
        int space = trimmed.indexOf(' ');
        String label = space < 0 ? trimmed : trimmed.substring(0, space);
        return patterns.stream().anyMatch(pattern -> pattern.matcher(label).matches());
    }
}
