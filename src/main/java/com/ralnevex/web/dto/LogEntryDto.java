package com.ralnevex.web.dto;

import com.ralnevex.api.LogEntry;

/**
 * 日志条目的 JSON 形式。
 *
 * <p>The timestamp is ISO-8601 text, since Gson cannot reach into java.time on Java 21.
 */
public record LogEntryDto(
    String type,
    String playerUuid,
    String playerName,
    String content,
    String world,
    int x,
    int y,
    int z,
    String ip,
    String timestamp
) {
    public static LogEntryDto from(LogEntry entry) {
        return new LogEntryDto(
            entry.type().name(),
            entry.playerUuid().toString(),
            entry.playerName(),
            entry.content(),
            entry.world(),
            entry.x(),
            entry.y(),
            entry.z(),
            entry.ip(),
            entry.timestamp().toString());
    }
}
