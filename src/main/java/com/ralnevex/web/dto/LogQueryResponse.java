package com.ralnevex.web.dto;

import java.util.List;

/**
 * 日志查询响应。
 *
 * @param entries 日志条目列表
 * @param total 总数
 * @param limit 每页大小
 * @param offset 偏移量
 * @param hasMore 是否还有更多
 */
public record LogQueryResponse(
    List<LogEntryDto> entries,
    long total,
    int limit,
    int offset,
    boolean hasMore
) {
    public static LogQueryResponse of(List<LogEntryDto> entries, long total, int limit, int offset) {
        // Rows remain past this page, e.g. offset 40 with 20 entries and total 100 gives 60 < 100,
        // so true.
        boolean hasMore = offset + entries.size() < total;
        return new LogQueryResponse(entries, total, limit, offset, hasMore);
    }

    public static LogQueryResponse empty(int limit, int offset) {
        // An empty result never reports further pages.
        return new LogQueryResponse(List.of(), 0, limit, offset, false);
    }
}
