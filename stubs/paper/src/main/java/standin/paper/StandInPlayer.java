// Stand-in Paper server: a player who joined with the `join` console line.
package standin.paper;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.Player;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final Location location;
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private volatile boolean online = true;
    private volatile boolean op;

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address, Location location) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isValid() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return granted.contains(permission.toLowerCase(Locale.ROOT)) || server.defaultPermission(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        // Nothing reaches a client: each line of the message is printed to the server output as
        // "[name] line".
        for (String line : message.split("\n", -1)) {
            server.print("[" + name + "] " + line);
        }
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(StandInServer.plain(message));
    }

    void grant(String permission) {
        granted.add(permission.toLowerCase(Locale.ROOT));
    }

    void setOp(boolean op) {
        this.op = op;
    }

    void setOffline() {
        online = false;
    }
}
