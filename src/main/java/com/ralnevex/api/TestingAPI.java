/*
 * Feeds made-up chat, command, login and logout events into the logging use case, one blocking
 * call at a time. Each public method fixes the log type, content and IP, then the shared private
 * helper builds a full command with a name-derived player id, a fixed location and the current
 * time. It then waits for the use case to finish.
 */
package com.ralnevex.api;

import com.ralnevex.core.domain.model.IpAddress;
import com.ralnevex.core.domain.model.Location;
import com.ralnevex.core.domain.model.LogContent;
import com.ralnevex.core.domain.model.PlayerId;
import com.ralnevex.core.domain.model.PlayerName;
import com.ralnevex.core.ports.in.logging.LogEventCommand;
import com.ralnevex.core.ports.in.logging.LogEventUseCase;

import java.time.Instant;
import java.util.UUID;

public class TestingAPI {
    private final LogEventUseCase logEventUseCase;

    public TestingAPI(LogEventUseCase logEventUseCase) {
        this.logEventUseCase = logEventUseCase;
    }

    public void logChatEvent(String playerName, String message) {
        logEvent(LogType.CHAT, playerName, message, "127.0.0.1");
    }

    public void logCommandEvent(String playerName, String command) {
        logEvent(LogType.COMMAND, playerName, command, "127.0.0.1");
    }

    public void logLoginEvent(String playerName, String ipAddress) {
        logEvent(LogType.LOGIN, playerName, playerName + " joined the server", ipAddress);
    }

    public void logLogoutEvent(String playerName) {
        logEvent(LogType.LOGOUT, playerName, playerName + " left the server", "127.0.0.1");
    }

    private void logEvent(LogType type, String playerName, String content, String ipAddress) {
        // The id is a name-based UUID built from the prefixed player name, so the same name maps
        // to the same id on every call. getBytes uses the platform default charset.
        UUID playerUuid = UUID.nameUUIDFromBytes(("e2etest:" + playerName).getBytes());
        LogEventCommand command = LogEventCommand.builder()
            .type(type)
            .playerId(PlayerId.of(playerUuid))
            .playerName(PlayerName.of(playerName))
            .content(LogContent.of(content))
            .location(Location.of("world", 0, 64, 0))
            .ipAddress(ipAddress != null ? IpAddress.of(ipAddress) : null)
            .timestamp(Instant.now())
            .build();

        try {
            // get() blocks the calling thread until the logging future completes. Any failure is
            // rethrown unchecked, with the original exception as its cause.
            logEventUseCase.execute(command).get();
        } catch (Exception e) {
            throw new RuntimeException("Failed to log event", e);
        }
    }
}
