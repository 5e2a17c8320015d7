// Stand-in helper (no Bukkit counterpart): the cancellable typed message shared by the chat and command events.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

abstract class PlayerMessageEvent extends PlayerEvent implements Cancellable {
    private volatile String message;
    private volatile boolean cancelled;

    PlayerMessageEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
