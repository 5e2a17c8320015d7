package com.ralnevex.adapters.in.bukkit.listeners;

import com.ralnevex.api.LogType;
import com.ralnevex.core.ports.in.logging.LogEventUseCase;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Listener for commands typed by players.
 *
 * <p>Logs the command as typed, with its leading slash; the blacklist is applied by the use case.
 */
public class CommandEventListener implements Listener {

    private final LogEventUseCase logEventUseCase;

    public CommandEventListener(LogEventUseCase logEventUseCase) {
        this.logEventUseCase = Objects.requireNonNull(logEventUseCase, "LogEventUseCase must not be null");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled() || event.getPlayer().hasPermission(ChatEventListener.EXEMPT_PERMISSION)) {
            return;
        }
        logEventUseCase.execute(
                ChatEventListener.createCommand(event.getPlayer(), LogType.COMMAND, event.getMessage()));
    }
}
