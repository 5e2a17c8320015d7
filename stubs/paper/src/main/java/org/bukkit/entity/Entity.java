// Stand-in for Bukkit's Entity (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {
    boolean isValid();

    Location getLocation();
}
