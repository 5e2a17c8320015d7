/*
 * Answers log searches by scanning the repository in pages and filtering in memory. Both query and
 * count run the same scan. The scan asks one repository finder for successive pages, keeps the
 * entries that pass every criterion, and stops at the first short page. query then sorts the
 * matches newest first and cuts out the requested window, while count returns only the number.
 */
package com.ralnevex.core.usecases.query;

import com.ralnevex.api.LogEntry;
import com.ralnevex.core.domain.model.LogContent;
import com.ralnevex.core.ports.in.query.LogQueryCriteria;
import com.ralnevex.core.ports.in.query.LogQueryResult;
import com.ralnevex.core.ports.in.query.QueryLogsUseCase;
import com.ralnevex.core.ports.out.persistence.LogQueryRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Use case implementation for querying and counting log entries.
 * <p>
 * The repository only finds by one filter at a time. This pages through the finder of one filter
 * present in the criteria (player name, UUID, type, content, then date range) and applies every
 * filter in memory, so entries must match all of them.
 */
public class QueryLogsUseCaseImpl implements QueryLogsUseCase {

    /** Page size of the fetch loop; a full page means another fetch follows. */
    private static final int PAGE_SIZE = 500;

    /** Upper bound of an open date range, still representable in epoch milliseconds. */
    private static final Instant FAR_FUTURE = Instant.ofEpochMilli(Long.MAX_VALUE);

    private final LogQueryRepository repository;

    public QueryLogsUseCaseImpl(LogQueryRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository must not be null");
    }

    @Override
    public CompletableFuture<LogQueryResult> query(LogQueryCriteria criteria) {
        Objects.requireNonNull(criteria, "criteria must not be null");
        // The whole match set is built before sorting, so a call's time and memory grow with every
        // entry the chosen finder returns, not with the limit.
        return matching(criteria, 0, new ArrayList<>()).thenApply(entries -> {
            entries.sort(Comparator.comparing(LogEntry::timestamp).reversed());
            // Clamping keeps the window inside the list. With 70 matches, offset 40 and limit 50
            // give from 40 and to 70, so 30 entries and a total of 70; an offset of 100 gives an
            // empty page.
            int from = Math.min(criteria.offset(), entries.size());
            int to = Math.min(from + criteria.limit(), entries.size());
            return LogQueryResult.of(entries.subList(from, to), entries.size(),
                    criteria.limit(), criteria.offset());
        });
    }

    @Override
    public CompletableFuture<Long> count(LogQueryCriteria criteria) {
        Objects.requireNonNull(criteria, "criteria must not be null");
        return matching(criteria, 0, new ArrayList<>()).thenApply(entries -> (long) entries.size());
    }

    private CompletableFuture<List<LogEntry>> matching(LogQueryCriteria criteria, int offset, List<LogEntry> found) {
        return fetch(criteria, offset).thenCompose(page -> {
            page.stream().filter(entry -> matches(criteria, entry)).forEach(found::add);
            // Pages of 500, 500 and then 230 rows take three fetches. A final page of exactly 500
            // costs one more fetch, which returns nothing.
            return page.size() < PAGE_SIZE
                    ? CompletableFuture.completedFuture(found)
                    : matching(criteria, offset + PAGE_SIZE, found);
        });
    }

    private CompletableFuture<List<LogEntry>> fetch(LogQueryCriteria criteria, int offset) {
        // Only the first present filter picks the finder, in the order name, UUID, type, content,
        // date range; matches applies the rest.
        if (criteria.playerName().isPresent()) {
            return repository.findByPlayer(criteria.playerName().get(), PAGE_SIZE, offset);
        }
        if (criteria.playerUuid().isPresent()) {
            return repository.findByPlayerUuid(criteria.playerUuid().get(), PAGE_SIZE, offset);
        }
        if (criteria.type().isPresent()) {
            return repository.findByType(criteria.type().get(), PAGE_SIZE, offset);
        }
        if (criteria.contentSearch().isPresent()) {
            return repository.findByContent(criteria.contentSearch().get(), PAGE_SIZE, offset);
        }
        // With no other filter, missing bounds become EPOCH and FAR_FUTURE, so the date-range
        // finder still gets two instants.
        return repository.findByDateRange(criteria.startDate().orElse(Instant.EPOCH),
                criteria.endDate().orElse(FAR_FUTURE), PAGE_SIZE, offset);
    }

    private static boolean matches(LogQueryCriteria criteria, LogEntry entry) {
        // Each absent criterion passes. The name is compared ignoring case, the start bound is
        // inclusive and the end bound is exclusive.
        return criteria.playerName().map(name -> name.value().equalsIgnoreCase(entry.playerName())).orElse(true)
                && criteria.playerUuid().map(uuid -> uuid.equals(entry.playerUuid())).orElse(true)
                && criteria.type().map(type -> type == entry.type()).orElse(true)
                && criteria.startDate().map(start -> !entry.timestamp().isBefore(start)).orElse(true)
                && criteria.endDate().map(end -> entry.timestamp().isBefore(end)).orElse(true)
                && criteria.contentSearch().map(LogContent.of(entry.content())::containsIgnoreCase).orElse(true);
    }
}
