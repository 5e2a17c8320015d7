/*
 * Archives log entries older than a cutoff into one compressed text file under an "archives"
 * subfolder of the given base directory, then optionally deletes them from storage.
 * archiveOldEntries derives the cutoff from the configured day count and hands off to
 * archiveOlderThan. That method runs on a single worker thread: it pages every older entry out of
 * the query repository, passes them to createArchive, which picks the ZIP or GZIP writer to
 * produce pipe-separated lines, and only after that asks the write repository to delete. close
 * should be called at shutdown to stop the worker thread.
 */
package com.ralnevex.core.usecases.archive;

import com.ralnevex.api.LogEntry;
import com.ralnevex.config.ArchiveConfig;
import com.ralnevex.core.ports.in.archive.ArchiveLogsUseCase;
import com.ralnevex.core.ports.in.archive.ArchiveResult;
import com.ralnevex.core.ports.out.persistence.LogQueryRepository;
import com.ralnevex.core.ports.out.persistence.LogRepository;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Use case implementation for archiving old log entries.
 * <p>
 * Archives logs to compressed files (ZIP or GZIP) and optionally
 * removes them from the active database.
 */
public class ArchiveLogsUseCaseImpl implements ArchiveLogsUseCase, AutoCloseable {

    /**
     * Formats the cutoff instant in the JVM's default time zone for the archive file name; hyphens
     * and an underscore keep colons out of the name.
     */
    private static final DateTimeFormatter ARCHIVE_DATE_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd_HH-mm-ss")
            .withZone(ZoneId.systemDefault());

    /**
     * Page size for reading old entries; a page shorter than this ends the read loop.
     */
    private static final int BATCH_SIZE = 10000;

    private final LogQueryRepository queryRepository;
    private final LogRepository logRepository;
    private final ArchiveConfig config;
    /**
     * Resolved once to baseDirectory/archives; it is created on each archive run, not in the
     * constructor.
     */
    private final Path archiveDirectory;
    private final ExecutorService executor;

    /**
     * Creates a new use case implementation.
     *
     * @param queryRepository the query repository for reading logs
     * @param logRepository the repository for deleting archived logs
     * @param config the archive configuration
     * @param baseDirectory the base directory for archives
     */
    public ArchiveLogsUseCaseImpl(
            LogQueryRepository queryRepository,
            LogRepository logRepository,
            ArchiveConfig config,
            Path baseDirectory) {

        this.queryRepository = Objects.requireNonNull(queryRepository, "queryRepository must not be null");
        this.logRepository = Objects.requireNonNull(logRepository, "logRepository must not be null");
        this.config = Objects.requireNonNull(config, "config must not be null");
        Objects.requireNonNull(baseDirectory, "baseDirectory must not be null");
        this.archiveDirectory = baseDirectory.resolve("archives");

        // A single-thread executor serializes archive runs, so two overlapping calls never write
        // files or delete at the same time; its one thread is a virtual thread named
        // ralnevex-archive.
        this.executor = Executors.newSingleThreadExecutor(r -> Thread.ofVirtual()
                .name("ralnevex-archive")
                .unstarted(r));
    }

    @Override
    public CompletableFuture<ArchiveResult> archiveOldEntries() {
        // When archiving is off, no work is scheduled and the caller gets an already completed
        // empty result.
        if (!config.isArchivingEnabled()) {
            return CompletableFuture.completedFuture(ArchiveResult.empty());
        }

        // Example: with autoArchiveDays of 30, everything older than 30 days before now is
        // archived.
        Instant cutoff = Instant.now().minus(config.autoArchiveDays(), ChronoUnit.DAYS);
        return archiveOlderThan(cutoff);
    }

    @Override
    public CompletableFuture<ArchiveResult> archiveOlderThan(Instant cutoff) {
        Objects.requireNonNull(cutoff, "cutoff must not be null");

        // Runs on the archive executor, so the blocking get calls inside only hold that worker
        // thread, not the caller.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Ensure archive directory exists
                Files.createDirectories(archiveDirectory);

                // Fetch old entries page by page so nothing is deleted without being archived
                Instant start = Instant.EPOCH;
                List<LogEntry> entries = new ArrayList<>();
                List<LogEntry> batch;
                do {
                    // The offset is the number of entries gathered so far. Example: 25,000 old
                    // entries are read at offsets 0, 10,000 and 20,000, returning 10,000, 10,000
                    // and 5,000, and the short last page stops the loop; with exactly 20,000, a
                    // third query returns nothing and stops it. All entries are held in memory at
                    // once.
                    batch = queryRepository.findByDateRange(start, cutoff, BATCH_SIZE, entries.size()).get();
                    entries.addAll(batch);
                } while (batch.size() == BATCH_SIZE);

                // With no old entries, no file is created and nothing is deleted.
                if (entries.isEmpty()) {
                    return ArchiveResult.empty();
                }

                // Create archive file
                Path archivePath = createArchive(entries, cutoff);

                // Delete from database if configured
                long deleted = 0;
                // Deletion runs only after createArchive has returned, so if writing the file
                // throws, the entries stay in storage.
                if (config.deleteAfterArchive()) {
                    deleted = logRepository.deleteOlderThan(cutoff).get();
                }

                // Reports the file, the number of entries written and the count the repository
                // reported as deleted; the two counts come from separate queries and can differ.
                return ArchiveResult.of(archivePath, entries.size(), deleted);

            } catch (Exception e) {
                // Any failure, including an ExecutionException or InterruptedException from the
                // blocking gets, completes the returned future exceptionally with this wrapper.
                throw new RuntimeException("Failed to archive entries", e);
            }
        }, executor);
    }

    @Override
    public boolean isEnabled() {
        return config.isArchivingEnabled();
    }

    private Path createArchive(List<LogEntry> entries, Instant cutoff) throws IOException {
        // The name depends only on the cutoff, so a second run with the same cutoff targets the
        // same file, which Files.newOutputStream truncates and rewrites.
        String timestamp = ARCHIVE_DATE_FORMAT.format(cutoff);
        String extension = config.format().getExtension();
        String fileName = "ralnevex-archive-" + timestamp + extension;
        Path archivePath = archiveDirectory.resolve(fileName);

        // Any format other than ZIP is written as GZIP.
        if (config.format() == ArchiveConfig.ArchiveFormat.ZIP) {
            createZipArchive(entries, archivePath);
        } else {
            createGzipArchive(entries, archivePath);
        }

        return archivePath;
    }

    private void createZipArchive(List<LogEntry> entries, Path archivePath) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(
                new BufferedOutputStream(Files.newOutputStream(archivePath)))) {

            // All entries go into a single entry named logs.txt inside the zip.
            ZipEntry zipEntry = new ZipEntry("logs.txt");
            zos.putNextEntry(zipEntry);

            // writeEntriesToStream flushes but does not close its writer, so the zip stream stays
            // open for closeEntry and is closed by the try-with-resources.
            writeEntriesToStream(entries, zos);

            zos.closeEntry();
        }
    }

    private void createGzipArchive(List<LogEntry> entries, Path archivePath) throws IOException {
        try (GZIPOutputStream gos = new GZIPOutputStream(
                new BufferedOutputStream(Files.newOutputStream(archivePath)))) {

            // Closing the GZIP stream at the end of the try block writes the gzip trailer.
            writeEntriesToStream(entries, gos);
        }
    }

    private void writeEntriesToStream(List<LogEntry> entries, OutputStream os) throws IOException {
        // Not closed here, because closing it would also close the caller's archive stream before
        // the caller finishes it.
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(os, StandardCharsets.UTF_8));

        for (LogEntry entry : entries) {
            writer.write(formatEntry(entry));
            writer.newLine();
        }

        // Pushes the buffered text into the compression stream; without this flush, lines still
        // held in the BufferedWriter would be lost when the caller closes the underlying stream.
        writer.flush();
    }

    private String formatEntry(LogEntry entry) {
        // One line per entry, with fields in the order timestamp, type name, player UUID, name,
        // world, x, y, z, IP, content; a null IP is written as an empty field, and only the
        // content is escaped.
        return String.format("%s|%s|%s|%s|%s|%d|%d|%d|%s|%s",
                entry.timestamp().toString(),
                entry.type().name(),
                entry.playerUuid().toString(),
                entry.playerName(),
                entry.world(),
                entry.x(),
                entry.y(),
                entry.z(),
                entry.ip() != null ? entry.ip() : "",
                escapeContent(entry.content()));
    }

    private String escapeContent(String content) {
        // Example: content a|b followed by a newline becomes a\|b\n on one line, so the pipe
        // delimiter and one-entry-per-line layout stay intact.
        return content.replace("|", "\\|").replace("\n", "\\n");
    }

    /**
     * Gets the archive directory path.
     *
     * @return the archive directory
     */
    public Path getArchiveDirectory() {
        return archiveDirectory;
    }

    @Override
    public void close() {
        // Lets a running archive finish for up to five seconds, then interrupts it; if this thread
        // is interrupted while waiting, it forces shutdown and restores the interrupt flag.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
