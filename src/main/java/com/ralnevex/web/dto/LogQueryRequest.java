/*
 * Carries the dashboard's query filters as raw text and instants, built up step by step through
 * its builder.
 */
package com.ralnevex.web.dto;

import java.time.Instant;

/**
 * 日志查询请求：the dashboard's filters, each null when not given.
 *
 * @param playerName 玩家名称
 * @param playerUuid 玩家 UUID
 * @param type 日志类型名称
 * @param searchTerm 内容搜索词
 * @param startDate 开始时间（含）
 * @param endDate 结束时间（不含）
 * @param limit 每页大小
 * @param offset 偏移量
 */
public record LogQueryRequest(
    String playerName,
    String playerUuid,
    String type,
    String searchTerm,
    Instant startDate,
    Instant endDate,
    int limit,
    int offset
) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String playerName;
        private String playerUuid;
        private String type;
        private String searchTerm;
        private Instant startDate;
        private Instant endDate;
        /**
         * Unset requests default to a page of 50 from offset 0, and every filter left unset stays
         * null, meaning no filter.
         */
        private int limit = 50;
        private int offset;

        private Builder() {
        }

        public Builder playerName(String playerName) {
            this.playerName = playerName;
            return this;
        }

        public Builder playerUuid(String playerUuid) {
            this.playerUuid = playerUuid;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder searchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
            return this;
        }

        public Builder startDate(Instant startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder endDate(Instant endDate) {
            this.endDate = endDate;
            return this;
        }

        /**
         * No range check is made here, so a zero or negative limit passes through unchanged.
         */
        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        /**
         * Setters may be called in any order or repeated, with the last value winning;
         * builder().build() alone gives no filters, limit 50 and offset 0.
         */
        public LogQueryRequest build() {
            return new LogQueryRequest(playerName, playerUuid, type, searchTerm, startDate, endDate, limit, offset);
        }
    }
}
