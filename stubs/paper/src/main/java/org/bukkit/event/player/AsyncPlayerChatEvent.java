// Stand-in for Bukkit's AsyncPlayerChatEvent (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerMessageEvent {
    public AsyncPlayerChatEvent(Player player, String message) {
        super(player, message);
    }
}
