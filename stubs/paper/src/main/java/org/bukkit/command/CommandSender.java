// Stand-in for Bukkit's CommandSender (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);

    void sendMessage(Component message);
}
