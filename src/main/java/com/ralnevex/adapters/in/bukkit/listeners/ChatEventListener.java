/*
 * Turns each chat message that is not cancelled and comes from a player without the exempt
 * permission into a CHAT log command, then hands it to the injected logging use case. onPlayerChat
 * does the filtering, and createCommand collects the player's id, name, message, block location,
 * IP address and the current instant. The two private extractors convert the Bukkit location and
 * socket address into domain values. createCommand is static and package-visible, so other code in
 * this package can build commands the same way.
 */
package com.ralnevex.adapters.in.bukkit.listeners;

import com.ralnevex.api.LogType;
import com.ralnevex.core.domain.model.IpAddress;
import com.ralnevex.core.domain.model.Location;
import com.ralnevex.core.domain.model.LogContent;
import com.ralnevex.core.domain.model.PlayerId;
import com.ralnevex.core.domain.model.PlayerName;
import com.ralnevex.core.ports.in.logging.LogEventCommand;
import com.ralnevex.core.ports.in.logging.LogEventUseCase;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Listener for chat events.
 *
 * <p>Captures player chat messages and logs them.
 */
public class ChatEventListener implements Listener {

    /**
     * Package-visible rather than private, so code in the same package can check the same
     * permission node.
     */
    static final String EXEMPT_PERMISSION = "ralnevex.exempt";

    private final LogEventUseCase logEventUseCase;

    /**
     * Creates a new chat event listener.
     *
     * @param logEventUseCase the log event use case
     */
    public ChatEventListener(LogEventUseCase logEventUseCase) {
        this.logEventUseCase = Objects.requireNonNull(logEventUseCase, "LogEventUseCase must not be null");
    }

    /**
     * Logs chat messages at MONITOR priority, skipping cancelled events and exempt players.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // ignoreCancelled = true already makes Bukkit skip cancelled events, so this guard only
        // matters when the handler is called directly.
        if (event.isCancelled()) {
            return;
        }

        Player player = event.getPlayer();

        // Players holding ralnevex.exempt produce no chat log entry at all.
        if (player.hasPermission(EXEMPT_PERMISSION)) {
            return;
        }

        // At MONITOR priority this runs after the other priorities, so the logged text is the
        // message as earlier listeners left it.
        LogEventCommand command = createCommand(player, LogType.CHAT, event.getMessage());
        // AsyncPlayerChatEvent is usually fired off the main server thread, so execute runs on
        // that thread unless the use case hands the work elsewhere.
        logEventUseCase.execute(command);
    }

    /**
     * Shared with the command and connection listeners.
     */
    static LogEventCommand createCommand(Player player, LogType type, String message) {
        // The timestamp is taken when the command is built, and ipAddress may be null when the
        // player has no socket address.
        return LogEventCommand.builder()
                .type(type)
                .playerId(PlayerId.of(player.getUniqueId()))
                .playerName(PlayerName.of(player.getName()))
                .content(LogContent.of(message))
                .location(extractLocation(player))
                .ipAddress(extractIpAddress(player))
                .timestamp(Instant.now())
                .build();
    }

    private static Location extractLocation(Player player) {
        // Block coordinates are floored integers, so x = -0.5 is stored as block -1.
        org.bukkit.Location loc = player.getLocation();
        return Location.of(
                loc.getWorld().getName(),
                loc.getBlockX(),
                loc.getBlockY(),
                loc.getBlockZ()
        );
    }

    private static IpAddress extractIpAddress(Player player) {
        InetSocketAddress address = player.getAddress();
        // A null socket address yields a null IP rather than an exception, and the builder
        // receives that null.
        if (address == null) {
            return null;
        }
        String ip = address.getAddress().getHostAddress();
        return IpAddress.of(ip);
    }
}
