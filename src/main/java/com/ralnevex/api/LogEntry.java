package com.ralnevex.api;

import java.time.Instant;
import java.util.UUID;

/**
 * A stored log entry: one player action at a block location, with the IP as privacy settings
 * left it (null when not logged).
 *
 * @param type the kind of action
 * @param playerUuid the player's UUID
 * @param playerName the player's name
 * @param content the chat message, the command as typed, or the join/leave text
 * @param world the world name
 * @param x block x
 * @param y block y
 * @param z block z
 * @param ip the stored IP (full, truncated or hashed), or null
 * @param timestamp when it happened
 */
public record LogEntry(
        LogType type,
        UUID playerUuid,
        String playerName,
        String content,
        String world,
        int x,
        int y,
        int z,
        String ip,
        Instant timestamp) {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder used by the storage providers when they read entries back.
     */
    public static final class Builder {
        private LogType type;
        private UUID playerUuid;
        private String playerName;
        private String content;
        private String world;
        private int x;
        private int y;
        private int z;
        private String ip;
        private Instant timestamp;

        private Builder() {
        }

        public Builder type(LogType type) {
            this.type = type;
            return this;
        }

        public Builder playerUuid(UUID playerUuid) {
            this.playerUuid = playerUuid;
            return this;
        }

        public Builder playerName(String playerName) {
            this.playerName = playerName;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder world(String world) {
            this.world = world;
            return this;
        }

        public Builder x(int x) {
            this.x = x;
            return this;
        }

        public Builder y(int y) {
            this.y = y;
            return this;
        }

        public Builder z(int z) {
            this.z = z;
            return this;
        }

        public Builder ip(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public LogEntry build() {
            return new LogEntry(type, playerUuid, playerName, content, world, x, y, z, ip, timestamp);
        }
    }
}
