/*
 * Turns a log event command into a stored LogEntry and fires notifications for it. execute filters
 * first: a disabled log type or a blacklisted command returns an already completed result without
 * touching storage. Otherwise it anonymizes the IP, fills in a default location if none is given,
 * saves the entry and, only after the save completes, asks the notification checker whether to
 * notify through the port. Notifications need both the checker and the port to be supplied and the
 * port to report itself enabled.
 */
package com.ralnevex.core.usecases.logging;

import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;
import com.ralnevex.config.LoggingConfig;
import com.ralnevex.core.domain.model.IpAddress;
import com.ralnevex.core.domain.model.Location;
import com.ralnevex.core.ports.in.logging.LogEventCommand;
import com.ralnevex.core.ports.in.logging.LogEventResult;
import com.ralnevex.core.ports.in.logging.LogEventUseCase;
import com.ralnevex.core.ports.out.notification.NotificationPort;
import com.ralnevex.core.ports.out.persistence.LogRepository;
import com.ralnevex.domain.CommandBlacklist;
import com.ralnevex.domain.IpAnonymizer;
import com.ralnevex.domain.NotificationChecker;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of the LogEventUseCase.
 * <p>
 * This implementation orchestrates the domain services and ports
 * to process log events according to configuration and filtering rules.
 * <p>
 * Follows Clean Architecture by:
 * <ul>
 *   <li>Depending only on ports (interfaces)</li>
 *   <li>Containing no platform-specific code</li>
 *   <li>Using domain services for business logic</li>
 * </ul>
 */
public class LogEventUseCaseImpl implements LogEventUseCase {

    /**
     * Fallback location used when a command carries none: world "world" at x 0, y 64, z 0.
     */
    private static final String DEFAULT_WORLD = "world";
    private static final int DEFAULT_COORD = 0;
    private static final int DEFAULT_Y = 64;

    private final LogRepository repository;
    private final LoggingConfig loggingConfig;
    private final IpAnonymizer ipAnonymizer;
    private final CommandBlacklist commandBlacklist;
    /**
     * Empty when the four-argument constructor is used or null is passed, which turns
     * notifications off; the other four dependencies are required.
     */
    private final Optional<NotificationChecker> notificationChecker;
    private final Optional<NotificationPort> notificationPort;

    /**
     * Creates a LogEventUseCaseImpl without notification support.
     */
    public LogEventUseCaseImpl(
            LogRepository repository,
            LoggingConfig loggingConfig,
            IpAnonymizer ipAnonymizer,
            CommandBlacklist commandBlacklist) {
        // Passing nulls yields empty Optionals, so entries are still saved but never trigger
        // notifications.
        this(repository, loggingConfig, ipAnonymizer, commandBlacklist, null, null);
    }

    /**
     * Creates a LogEventUseCaseImpl with notification support.
     */
    public LogEventUseCaseImpl(
            LogRepository repository,
            LoggingConfig loggingConfig,
            IpAnonymizer ipAnonymizer,
            CommandBlacklist commandBlacklist,
            NotificationChecker notificationChecker,
            NotificationPort notificationPort) {
        this.repository = Objects.requireNonNull(repository, "Repository must not be null");
        this.loggingConfig = Objects.requireNonNull(loggingConfig, "LoggingConfig must not be null");
        this.ipAnonymizer = Objects.requireNonNull(ipAnonymizer, "IpAnonymizer must not be null");
        this.commandBlacklist = Objects.requireNonNull(commandBlacklist, "CommandBlacklist must not be null");
        this.notificationChecker = Optional.ofNullable(notificationChecker);
        this.notificationPort = Optional.ofNullable(notificationPort);
    }

    @Override
    public CompletableFuture<LogEventResult> execute(LogEventCommand command) {
        Objects.requireNonNull(command, "Command must not be null");

        // Check if logging is enabled for this type
        if (!isLogTypeEnabled(command.type())) {
            // Disabled types are dropped before the blacklist check and before any save.
            return CompletableFuture.completedFuture(
                    LogEventResult.typeDisabled(command.type().name()));
        }

        // Check command blacklist
        if (command.type() == LogType.COMMAND) {
            // Only COMMAND events are matched against the blacklist, and the full content,
            // arguments included, is passed to it.
            String commandContent = command.content().value();
            if (commandBlacklist.isBlacklisted(commandContent)) {
                // The result names only the first word of the command, not its arguments.
                return CompletableFuture.completedFuture(
                        LogEventResult.blacklisted(extractCommandName(commandContent)));
            }
        }

        // Anonymize IP
        String anonymizedIp = anonymizeIp(command.ipAddress());

        // Build log entry
        LogEntry entry = buildLogEntry(command, anonymizedIp);

        // Persist and trigger notifications
        return repository.save(entry)
                .thenApply(v -> {
                    // Runs after the save succeeds, on whichever thread completes the save future.
                    // If the save fails, no notification is sent and the returned future fails
                    // too; if a notification throws, the returned future also fails even though
                    // the entry was saved.
                    triggerNotifications(entry);
                    return LogEventResult.logged(entry);
                });
    }

    /**
     * Triggers notifications if the log entry matches configured keywords/commands.
     */
    private void triggerNotifications(LogEntry entry) {
        // Both the checker and the port must be present; with either one missing, nothing is
        // checked.
        if (notificationChecker.isEmpty() || notificationPort.isEmpty()) {
            return;
        }

        NotificationChecker checker = notificationChecker.get();
        NotificationPort port = notificationPort.get();

        // Checked for each entry rather than once at construction, so a change in what the port
        // reports takes effect on the next entry.
        if (!port.isEnabled()) {
            return;
        }

        // check yields at most one result per entry, so one entry triggers at most one
        // notification; result types other than KEYWORD and COMMAND are ignored.
        checker.check(entry).ifPresent(result -> {
            switch (result.type()) {
                case KEYWORD -> port.notifyKeywordMatch(entry, result.matchedItems());
                case COMMAND -> port.notifyCommandTrigger(entry, result.matchedItems());
                default -> {}
            }
        });
    }

    private boolean isLogTypeEnabled(LogType type) {
        // The switch has no default and covers every LogType constant, so a new constant fails
        // compilation here until it gets a case.
        return switch (type) {
            case CHAT -> loggingConfig.chatEnabled();
            case COMMAND -> loggingConfig.commandsEnabled();
            case LOGIN -> loggingConfig.loginEnabled();
            case LOGOUT -> loggingConfig.logoutEnabled();
        };
    }

    private String anonymizeIp(IpAddress ipAddress) {
        // A missing IP stays null in the entry rather than being anonymized; the archive writer
        // later writes such an IP as an empty field.
        if (ipAddress == null) {
            return null;
        }
        return ipAnonymizer.anonymize(ipAddress.value());
    }

    private String extractCommandName(String content) {
        if (content == null || content.isEmpty()) {
            return "";
        }
        int spaceIndex = content.indexOf(' ');
        // Example: "ban Steve 7d" gives "ban". A leading space gives index 0, so the whole content
        // is returned instead of an empty name; content with no space is also returned whole.
        return spaceIndex > 0 ? content.substring(0, spaceIndex) : content;
    }

    private LogEntry buildLogEntry(LogEventCommand command, String anonymizedIp) {
        Location location = command.location();
        String world;
        int x;
        int y;
        int z;

        // A supplied location is used whole and never mixed with the defaults.
        if (location != null) {
            world = location.world();
            x = location.x();
            y = location.y();
            z = location.z();
        } else {
            world = DEFAULT_WORLD;
            x = DEFAULT_COORD;
            y = DEFAULT_Y;
            z = DEFAULT_COORD;
        }

        // The IP stored is the anonymized one passed in; the raw address from the command is not
        // placed in the entry.
        return new LogEntry(
                command.type(),
                command.playerId().value(),
                command.playerName().value(),
                command.content().value(),
                world,
                x,
                y,
                z,
                anonymizedIp,
                command.timestamp()
        );
    }
}
