// Stand-in for Bukkit's PlayerCommandPreprocessEvent (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerCommandPreprocessEvent extends PlayerMessageEvent {
    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player, message);
    }
}
