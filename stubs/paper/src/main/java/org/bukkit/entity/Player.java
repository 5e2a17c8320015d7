// Stand-in for Bukkit's Player (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    UUID getUniqueId();

    InetSocketAddress getAddress();
}
