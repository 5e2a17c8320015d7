package com.ralnevex.core.ports.in.query;

import java.util.concurrent.CompletableFuture;

/**
 * Inbound port defining the contract for querying log entries.
 *
 * <p>This interface provides read operations for retrieving log data.
 *
 */
public interface QueryLogsUseCase {

    /**
     * Queries log entries with the given criteria.
     *
     * <p>Results are paginated using limit and offset. The total count
     * of matching entries is also returned for pagination purposes.
     *
     * @param criteria the query criteria
     * @return a CompletableFuture containing the query result
     */
    CompletableFuture<LogQueryResult> query(LogQueryCriteria criteria);

    /**
     * Counts log entries matching the given criteria.
     *
     * @param criteria the query criteria
     * @return a CompletableFuture containing the count
     */
    CompletableFuture<Long> count(LogQueryCriteria criteria);
}
