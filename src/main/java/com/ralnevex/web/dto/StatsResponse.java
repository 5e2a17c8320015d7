package com.ralnevex.web.dto;

import java.util.Map;

/**
 * 统计信息响应。
 *
 * @param totalLogs 总日志数
 * @param logsByType 按类型分组的日志数量
 * @param storageType 存储类型
 */
public record StatsResponse(
    long totalLogs,
    Map<String, Long> logsByType,
    String storageType
) {
    public static StatsResponse of(long totalLogs, Map<String, Long> logsByType, String storageType) {
        // Stores an unmodifiable copy; a null map, key or value throws.
        return new StatsResponse(totalLogs, Map.copyOf(logsByType), storageType);
    }
}
