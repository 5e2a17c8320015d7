// Stand-in for Bukkit's Listener (Paper's API is not served here): a marker for classes with event handlers.
package org.bukkit.event;

public interface Listener {
}
