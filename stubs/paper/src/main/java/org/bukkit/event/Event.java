// Stand-in for Bukkit's Event (Paper's API is not served here): the base type of every event.
package org.bukkit.event;

public abstract class Event {
}
