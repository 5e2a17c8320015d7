// Stand-in for Bukkit's Cancellable (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
