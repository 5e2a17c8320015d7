/*
 * Turns player join and quit events into LOGIN and LOGOUT log entries and hands each one to the
 * shared logging use case. The entry's content is the player's name followed by a fixed phrase.
 * Players holding the exempt permission are skipped.
 */
package com.ralnevex.adapters.in.bukkit.listeners;

import com.ralnevex.api.LogType;
import com.ralnevex.core.ports.in.logging.LogEventUseCase;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Listener for players joining and leaving, logged as LOGIN and LOGOUT.
 */
public class ConnectionEventListener implements Listener {

    private final LogEventUseCase logEventUseCase;

    public ConnectionEventListener(LogEventUseCase logEventUseCase) {
        this.logEventUseCase = Objects.requireNonNull(logEventUseCase, "LogEventUseCase must not be null");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        log(event.getPlayer(), LogType.LOGIN, " joined the server");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        log(event.getPlayer(), LogType.LOGOUT, " left the server");
    }

    private void log(Player player, LogType type, String text) {
        // Exempt players produce no entry, for joins and quits alike.
        if (player.hasPermission(ChatEventListener.EXEMPT_PERMISSION)) {
            return;
        }
        // The content is the name plus the phrase, so "Steve" and " left the server" give "Steve
        // left the server".
        logEventUseCase.execute(ChatEventListener.createCommand(player, type, player.getName() + text));
    }
}
