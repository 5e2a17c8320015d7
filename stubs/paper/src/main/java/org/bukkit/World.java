// Stand-in for Bukkit's World (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit;

public interface World {
    String getName();
}
