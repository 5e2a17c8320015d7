/*
 * Runs the logging, query and archive use cases against a StorageProviderAdapter over a
 * FileStorageProvider rooted in a fresh temporary folder. The adapter is initialized before each
 * test and closed after it. Logging is checked for its per-type toggles and its command blacklist.
 * Querying is checked for each filter, case-insensitive matching, a start-inclusive, end-exclusive
 * date range and newest-first paging. Archiving is checked for gzip and zip output, optional
 * deletion and a later run that finds nothing old.
 */
package com.ralnevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevex.adapters.out.persistence.StorageProviderAdapter;
import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;
import com.ralnevex.config.ArchiveConfig;
import com.ralnevex.config.ArchiveConfig.ArchiveFormat;
import com.ralnevex.config.BlacklistConfig;
import com.ralnevex.config.LoggingConfig;
import com.ralnevex.config.PrivacyConfig;
import com.ralnevex.core.domain.model.LogContent;
import com.ralnevex.core.domain.model.PlayerId;
import com.ralnevex.core.domain.model.PlayerName;
import com.ralnevex.core.ports.in.archive.ArchiveResult;
import com.ralnevex.core.ports.in.logging.LogEventCommand;
import com.ralnevex.core.ports.in.logging.LogEventResult;
import com.ralnevex.core.ports.in.query.LogQueryCriteria;
import com.ralnevex.core.ports.in.query.LogQueryResult;
import com.ralnevex.core.usecases.archive.ArchiveLogsUseCaseImpl;
import com.ralnevex.core.usecases.logging.LogEventUseCaseImpl;
import com.ralnevex.core.usecases.query.QueryLogsUseCaseImpl;
import com.ralnevex.domain.CommandBlacklist;
import com.ralnevex.domain.IpAnonymizer;
import com.ralnevex.domain.LogFormatter;
import com.ralnevex.infrastructure.storage.FileStorageProvider;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The use cases over file storage, as the plugin wires them.
 */
class UseCaseRulesTest {

    /**
     * Truncated to milliseconds, since the assertions compare entries read back from storage with
     * the saved ones by equality, timestamps included.
     */
    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    /**
     * Shared by two entries, so a filter on this id can match more than one row.
     */
    private static final UUID ALEX = UUID.randomUUID();

    @TempDir
    Path root;

    private StorageProviderAdapter storage;

    @BeforeEach
    void open() throws Exception {
        // A new temp root per test keeps entries from leaking between tests; initialize must
        // finish, through get, before anything is saved or queried.
        storage = new StorageProviderAdapter(new FileStorageProvider(root, new LogFormatter("%content"), true));
        storage.initialize().get();
    }

    @AfterEach
    void close() {
        storage.close();
    }

    @Test
    void loggingTogglesAndBlacklistSkipEntries() throws Exception {
        // Chat and logout are off; the builder leaves commands on, as the logged /spawn command
        // shows.
        LoggingConfig toggles = LoggingConfig.builder().chatEnabled(false).logoutEnabled(false).build();
        LogEventUseCaseImpl useCase = new LogEventUseCaseImpl(storage, toggles,
                new IpAnonymizer(PrivacyConfig.defaults()), new CommandBlacklist(BlacklistConfig.defaults()));

        assertTrue(useCase.execute(command(LogType.CHAT, "hi")).get().isSkipped());
        assertTrue(useCase.execute(command(LogType.LOGOUT, "Steve left the server")).get().isSkipped());
        LogEventResult blacklisted = useCase.execute(command(LogType.COMMAND, "/register a b")).get();
        // Defaults blacklist /register, and the reason names only the label, without the arguments
        // "a b".
        assertEquals("Command blacklisted: /register", blacklisted.skipReason().orElseThrow());
        LogEventResult logged = useCase.execute(command(LogType.COMMAND, "/spawn home")).get();
        assertTrue(logged.isLogged());

        // Only /spawn home reached storage, since skipped events are not saved; the range from
        // EPOCH to NOW plus 60 s covers every entry.
        assertEquals(List.of(logged.getEntry()), storage.findByDateRange(Instant.EPOCH, NOW.plusSeconds(60), 10, 0).get());
    }

    @Test
    void queryAppliesEveryFilterAndPagesNewestFirst() throws Exception {
        // Four entries 100 s apart, oldest first; steveNew reuses steveOld's id, so Steve has two
        // rows.
        LogEntry steveOld = entry("Steve", UUID.randomUUID(), LogType.CHAT, "hello world", NOW.minusSeconds(300));
        LogEntry alexChat = entry("Alex", ALEX, LogType.CHAT, "Hello there", NOW.minusSeconds(200));
        LogEntry alexCommand = entry("Alex", ALEX, LogType.COMMAND, "/msg hello", NOW.minusSeconds(100));
        LogEntry steveNew = entry("Steve", steveOld.playerUuid(), LogType.CHAT, "HELLO again", NOW);
        storage.saveAll(List.of(steveOld, alexChat, alexCommand, steveNew)).get();
        QueryLogsUseCaseImpl useCase = new QueryLogsUseCaseImpl(storage);

        // hello, Hello, /msg hello and HELLO all match, so content search ignores case.
        assertEquals(4L, count(useCase, LogQueryCriteria.builder().contentSearch("hello")));
        // Lowercase "steve" matches both "Steve" rows, so the name filter also ignores case.
        assertEquals(2L, count(useCase, LogQueryCriteria.builder().contentSearch("hello").playerName("steve")));
        assertEquals(1L, count(useCase, LogQueryCriteria.builder().playerUuid(ALEX).type(LogType.CHAT)));
        // The range from NOW-200 s to NOW plus 1 ms holds alexChat, alexCommand and steveNew, and
        // the CHAT filter leaves 2. The extra millisecond is needed because the end bound is
        // exclusive.
        assertEquals(2L, count(useCase, LogQueryCriteria.builder().type(LogType.CHAT).contentSearch("HELLO")
                .dateRange(alexChat.timestamp(), steveNew.timestamp().plusMillis(1))));
        // From NOW-300 s to NOW-200 s only steveOld falls inside, since alexChat sits exactly on
        // the excluded end.
        assertEquals(1L, count(useCase, LogQueryCriteria.builder()
                .dateRange(steveOld.timestamp(), alexChat.timestamp())), "start inclusive, end exclusive");
        assertEquals(0L, count(useCase, LogQueryCriteria.builder().playerName("Nobody")));

        // Newest first, the order is steveNew, alexCommand, alexChat, steveOld. Offset 1 with
        // limit 2 gives the middle two. totalCount stays 4 rather than the page size, and hasMore
        // holds since 1 + 2 < 4.
        LogQueryResult page = useCase.query(LogQueryCriteria.builder().contentSearch("hello").limit(2).offset(1).build()).get();
        assertEquals(List.of(alexCommand, alexChat), page.entries());
        assertEquals(4L, page.totalCount());
        assertTrue(page.hasMore());
    }

    @Test
    void archivesOldEntriesAsZipOrGzip() throws Exception {
        // 40 days is past the 30-day threshold set in archiver; the content holds a pipe, the
        // field separator of the archive line.
        LogEntry old = entry("Steve", UUID.randomUUID(), LogType.CHAT, "a|b", NOW.minus(40, ChronoUnit.DAYS));
        LogEntry recent = entry("Steve", old.playerUuid(), LogType.CHAT, "recent", NOW);
        storage.saveAll(List.of(old, recent)).get();

        // The gzip pass keeps the archived entry in storage, which lets the zip pass below archive
        // the same entry again.
        try (ArchiveLogsUseCaseImpl gzip = archiver(ArchiveFormat.GZIP, false)) {
            ArchiveResult kept = gzip.archiveOldEntries().get();
            assertEquals(1, kept.entriesArchived());
            assertEquals(0, kept.entriesDeleted());
            Path file = kept.archivePath().orElseThrow();
            assertTrue(file.getFileName().toString().endsWith(".gz"));
            try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The line ends with world, the coordinates 1, 2 and 3, an empty field for the
                // null IP, and the content with its pipe escaped as \|. The random UUID in the
                // middle is not checked.
                assertTrue(text.startsWith(old.timestamp() + "|CHAT|") && text.endsWith("|Steve|world|1|2|3||a\\|b\n"), text);
            }
        }
        // With deletion on, the old entry is archived again and removed; a further run finds
        // nothing past the threshold and makes no archive.
        try (ArchiveLogsUseCaseImpl zip = archiver(ArchiveFormat.ZIP, true)) {
            ArchiveResult deleted = zip.archiveOldEntries().get();
            assertTrue(deleted.archivePath().orElseThrow().toString().endsWith(".zip"));
            assertEquals(1, deleted.entriesDeleted());
            assertFalse(zip.archiveOldEntries().get().hasArchive());
        }
        // Only the recent entry remains.
        assertEquals(1L, storage.count().get());
    }

    private ArchiveLogsUseCaseImpl archiver(ArchiveFormat format, boolean delete) {
        // The adapter fills both storage parameters; 30 is the age threshold under which the
        // 40-day-old entry is archived and the current one is not.
        return new ArchiveLogsUseCaseImpl(storage, storage, new ArchiveConfig(30, format, delete), root);
    }

    private static long count(QueryLogsUseCaseImpl useCase, LogQueryCriteria.Builder criteria) throws Exception {
        return useCase.count(criteria.build()).get();
    }

    private static LogEventCommand command(LogType type, String content) {
        return LogEventCommand.builder().type(type).playerId(PlayerId.random()).playerName(PlayerName.of("Steve"))
                .content(LogContent.of(content)).timestamp(NOW).build();
    }

    private static LogEntry entry(String name, UUID uuid, LogType type, String content, Instant time) {
        // World, coordinates 1, 2, 3 and the null IP are fixed, which the gzip line assertion
        // relies on.
        return new LogEntry(type, uuid, name, content, "world", 1, 2, 3, null, time);
    }
}
