package com.ralnevex.adapters.out.notification;

import com.ralnevex.api.LogEntry;
import com.ralnevex.config.NotificationConfig;
import com.ralnevex.core.ports.out.notification.NotificationPort;

import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.plugin.Plugin;

/**
 * Outbound adapter implementing {@link NotificationPort} via Bukkit player messaging.
 *
 * <p>Guarded by {@link NotificationConfig#enabled()} and
 * {@link NotificationConfig#inGame()}. When either is {@code false}, all
 * notifications are silently skipped.
 *
 * <p>Only players with the {@code ralnevex.notify} permission receive in-game messages.
 */
public class BukkitNotificationAdapter implements NotificationPort {

    private static final Component PREFIX = Component.text("[RalneVex] ", NamedTextColor.GOLD);

    private final Plugin plugin;
    private final NotificationConfig config;

    public BukkitNotificationAdapter(Plugin plugin, NotificationConfig config) {
        this.plugin = Objects.requireNonNull(plugin, "plugin must not be null");
        this.config = Objects.requireNonNull(config, "config must not be null");
    }

    @Override
    public void notifyKeywordMatch(LogEntry entry, Set<String> matchedKeywords) {
        // Both the global switch and the in-game switch must be on. The check runs before the
        // message is built, so nothing is read from the entry when notifications are off.
        if (!isEnabled() || !config.inGame()) {
            return;
        }
        // Renders as "[RalneVex] Keyword detected from Steve: foo, bar". Keywords are joined with
        // ", " in the set's iteration order.
        Component message = PREFIX
            .append(Component.text("Keyword detected", NamedTextColor.YELLOW))
            .append(Component.text(" from ", NamedTextColor.WHITE))
            .append(Component.text(entry.playerName(), NamedTextColor.GREEN))
            .append(Component.text(": ", NamedTextColor.WHITE))
            .append(Component.text(String.join(", ", matchedKeywords), NamedTextColor.AQUA));
        sendToPermitted(message);
    }

    @Override
    public void notifyCommandTrigger(LogEntry entry, Set<String> matchedCommands) {
        if (!isEnabled() || !config.inGame()) {
            return;
        }
        Component message = PREFIX
            .append(Component.text("Command triggered", NamedTextColor.YELLOW))
            .append(Component.text(" by ", NamedTextColor.WHITE))
            .append(Component.text(entry.playerName(), NamedTextColor.GREEN))
            .append(Component.text(": ", NamedTextColor.WHITE))
            .append(Component.text(String.join(", ", matchedCommands), NamedTextColor.AQUA));
        sendToPermitted(message);
    }

    @Override
    public boolean isEnabled() {
        return config.enabled();
    }

    /**
     * Only online players holding ralnevex.notify receive the message. The console is not
     * included, and nothing is sent when no such player is online.
     */
    private void sendToPermitted(Component message) {
        plugin.getServer().getOnlinePlayers().stream()
            .filter(p -> p.hasPermission("ralnevex.notify"))
            .forEach(p -> p.sendMessage(message));
    }
}
