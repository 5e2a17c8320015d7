package com.ralnevex.infrastructure.storage;

import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;
import com.ralnevex.domain.LogFormatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * File-based storage provider.
 * <p>
 * Stores logs as pipe-delimited lines in flat files, organized by type
 * and optionally per player.
 *
 * @see StorageProvider
 * @see LogEntry
 */
public class FileStorageProvider implements StorageProvider {

    private static final String STORAGE_TYPE = "FILE";
    private static final String LOGS_DIR = "logs";
    private static final String PLAYERS_DIR = "players";
    private static final String CHAT_LOG = "chat.log";
    private static final String COMMANDS_LOG = "commands.log";
    private static final String CONNECTIONS_LOG = "connections.log";

    // Pipe-delimited storage line; backslashes, pipes and newlines in the content are escaped
    private static final String STORAGE_FORMAT = "%s|%s|%s|%s|%s|%d|%d|%d|%s|%s";
    /**
     * The first five fields stop at the first pipe, so only the content may hold pipes, and the
     * content is the last field. The IP field may be empty, and coordinates may be negative, as in
     * "|-12|64|300|".
     */
    private static final Pattern STORAGE_PATTERN = Pattern.compile(
        "^(.+?)\\|(.+?)\\|(.+?)\\|(.+?)\\|(.+?)\\|(-?\\d+)\\|(-?\\d+)\\|(-?\\d+)\\|(.*?)\\|(.*)$"
    );
    /** One escaped backslash, pipe or newline in the content, undone in a single pass. */
    private static final Pattern ESCAPE_PATTERN = Pattern.compile("\\\\([\\\\|n])");

    private final Path baseDirectory;
    private final Path logsDirectory;
    private final Path playersDirectory;
    private final LogFormatter formatter;
    private final boolean perPlayerLogging;
    private final ExecutorService executor;
    private final AtomicBoolean available;

    /**
     * Creates a new file storage provider.
     *
     * @param baseDirectory      the base directory for logs
     * @param formatter          the log formatter
     * @param perPlayerLogging   whether to create per-player log files
     */
    public FileStorageProvider(Path baseDirectory, LogFormatter formatter, boolean perPlayerLogging) {
        this.baseDirectory = Objects.requireNonNull(baseDirectory, "baseDirectory must not be null");
        this.formatter = Objects.requireNonNull(formatter, "formatter must not be null");
        this.perPlayerLogging = perPlayerLogging;
        this.logsDirectory = baseDirectory.resolve(LOGS_DIR);
        this.playersDirectory = baseDirectory.resolve(PLAYERS_DIR);
        // All reads, writes and rewrites run on this one thread. Appends therefore never
        // interleave, and deleteOlderThan never races with store. The daemon flag keeps the thread
        // from holding the JVM open.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "RalneVex-FileStorage");
            t.setDaemon(true);
            return t;
        });
        this.available = new AtomicBoolean(false);
    }

    @Override
    public CompletableFuture<Void> initialize() {
        return CompletableFuture.runAsync(() -> {
            try {
                Files.createDirectories(logsDirectory);
                Files.createDirectories(playersDirectory);
                // Marked available only once both directories exist; a failure completes the
                // future with StorageException.
                available.set(true);
            } catch (IOException e) {
                throw new StorageException("Failed to create log directories", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> store(LogEntry entry) {
        Objects.requireNonNull(entry, "entry must not be null");

        return CompletableFuture.runAsync(() -> {
            try {
                // Store to main log file
                Path logFile = getLogFileForType(entry.type());
                // The type file is written before the player file. If the player write fails, the
                // entry stays in the type file.
                writeEntry(logFile, entry);

                // Store to per-player file if enabled
                if (perPlayerLogging) {
                    // Names that sanitize alike share a file: "ab.c" and "ab c" both go to
                    // "ab_c.log".
                    Path playerLog = playersDirectory.resolve(
                        sanitizeFileName(entry.playerName()) + ".log"
                    );
                    writeEntry(playerLog, entry);
                }

            } catch (IOException e) {
                throw new StorageException("Failed to store log entry", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> storeBatch(List<LogEntry> entries) {
        Objects.requireNonNull(entries, "entries must not be null");

        // An empty batch completes at once without queuing work.
        if (entries.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.runAsync(() -> {
            // Entries are written in list order; the first failure stops the batch, and entries
            // already written stay on disk.
            for (LogEntry entry : entries) {
                try {
                    Path logFile = getLogFileForType(entry.type());
                    writeEntry(logFile, entry);

                    if (perPlayerLogging) {
                        Path playerLog = playersDirectory.resolve(
                            sanitizeFileName(entry.playerName()) + ".log"
                        );
                        writeEntry(playerLog, entry);
                    }
                } catch (IOException e) {
                    throw new StorageException("Failed to store batch entry", e);
                }
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByPlayer(String playerName, int limit, int offset) {
        Objects.requireNonNull(playerName, "playerName must not be null");

        return CompletableFuture.supplyAsync(() -> {
            List<LogEntry> results = new ArrayList<>();

            // Only the three type files are read; per-player files are never queried, so an entry
            // is found once.
            for (Path logFile : getUniqueLogFiles()) {
                results.addAll(readEntriesFromFile(logFile, e ->
                    e.playerName().equalsIgnoreCase(playerName)
                ));
            }

            return applyPagination(results, limit, offset);
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByPlayerUuid(UUID uuid, int limit, int offset) {
        Objects.requireNonNull(uuid, "uuid must not be null");

        return CompletableFuture.supplyAsync(() -> {
            List<LogEntry> results = new ArrayList<>();

            for (Path logFile : getUniqueLogFiles()) {
                results.addAll(readEntriesFromFile(logFile, e ->
                    e.playerUuid().equals(uuid)
                ));
            }

            return applyPagination(results, limit, offset);
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByType(LogType type, int limit, int offset) {
        Objects.requireNonNull(type, "type must not be null");

        return CompletableFuture.supplyAsync(() -> {
            Path logFile = getLogFileForType(type);
            // The filter is needed because LOGIN and LOGOUT share connections.log.
            List<LogEntry> results = readEntriesFromFile(logFile, e -> e.type() == type);

            return applyPagination(results, limit, offset);
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByDateRange(Instant start, Instant end, int limit, int offset) {
        Objects.requireNonNull(start, "start must not be null");
        Objects.requireNonNull(end, "end must not be null");

        return CompletableFuture.supplyAsync(() -> {
            List<LogEntry> results = new ArrayList<>();

            for (Path logFile : getUniqueLogFiles()) {
                // The range includes start and excludes end.
                results.addAll(readEntriesFromFile(logFile, e ->
                    !e.timestamp().isBefore(start) && e.timestamp().isBefore(end)
                ));
            }

            return applyPagination(results, limit, offset);
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByContent(String searchTerm, int limit, int offset) {
        Objects.requireNonNull(searchTerm, "searchTerm must not be null");

        String lowerSearch = searchTerm.toLowerCase();

        return CompletableFuture.supplyAsync(() -> {
            List<LogEntry> results = new ArrayList<>();

            for (Path logFile : getUniqueLogFiles()) {
                results.addAll(readEntriesFromFile(logFile, e ->
                    e.content().toLowerCase().contains(lowerSearch)
                ));
            }

            return applyPagination(results, limit, offset);
        }, executor);
    }

    @Override
    public CompletableFuture<Long> count() {
        return CompletableFuture.supplyAsync(() -> {
            long total = 0;
            // Counts raw lines, including lines that fail to parse, unlike the other count
            // methods, which count parsed entries.
            total += countLines(logsDirectory.resolve(CHAT_LOG));
            total += countLines(logsDirectory.resolve(COMMANDS_LOG));
            total += countLines(logsDirectory.resolve(CONNECTIONS_LOG));
            return total;
        }, executor);
    }

    @Override
    public CompletableFuture<Long> countByPlayer(String playerName) {
        Objects.requireNonNull(playerName, "playerName must not be null");

        return CompletableFuture.supplyAsync(() -> {
            long count = 0;
            for (Path logFile : getUniqueLogFiles()) {
                List<LogEntry> entries = readEntriesFromFile(logFile, e ->
                    e.playerName().equalsIgnoreCase(playerName)
                );
                count += entries.size();
            }
            return count;
        }, executor);
    }

    @Override
    public CompletableFuture<Long> countByType(LogType type) {
        Objects.requireNonNull(type, "type must not be null");

        return CompletableFuture.supplyAsync(() -> {
            Path logFile = getLogFileForType(type);
            List<LogEntry> entries = readEntriesFromFile(logFile, e -> e.type() == type);
            return (long) entries.size();
        }, executor);
    }

    @Override
    public CompletableFuture<Long> deleteOlderThan(Instant cutoff) {
        Objects.requireNonNull(cutoff, "cutoff must not be null");

        return CompletableFuture.supplyAsync(() -> {
            long deleted = 0;

            for (Path logFile : getUniqueLogFiles()) {
                // Each entry is counted once, from its type file; the per-player copies below are
                // cleaned but not counted.
                deleted += deleteOlderThanFromFile(logFile, cutoff);
            }

            // Also clean per-player logs
            try {
                if (Files.exists(playersDirectory)) {
                    try (Stream<Path> stream = Files.list(playersDirectory)) {
                        for (Path playerLog : stream.toList()) {
                            deleteOlderThanFromFile(playerLog, cutoff);
                        }
                    }
                }
            } catch (IOException e) {
                throw new StorageException("Failed to clean player logs", e);
            }

            return deleted;
        }, executor);
    }

    @Override
    public boolean isAvailable() {
        return available.get();
    }

    @Override
    public String getStorageType() {
        return STORAGE_TYPE;
    }

    @Override
    public void close() {
        available.set(false);
        executor.shutdown();
        try {
            // Queued tasks get 5 seconds to finish. Tasks dropped by shutdownNow never run, so
            // their futures never complete. Calls after shutdown are rejected by the executor.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt status swallowed by awaitTermination.
            Thread.currentThread().interrupt();
        }
    }

    private Path getLogFileForType(LogType type) {
        // The switch has no default, so a new LogType constant must be mapped here or this stops
        // compiling.
        return switch (type) {
            case CHAT -> logsDirectory.resolve(CHAT_LOG);
            case COMMAND -> logsDirectory.resolve(COMMANDS_LOG);
            case LOGIN, LOGOUT -> logsDirectory.resolve(CONNECTIONS_LOG);
        };
    }

    private List<Path> getUniqueLogFiles() {
        return List.of(
            logsDirectory.resolve(CHAT_LOG),
            logsDirectory.resolve(COMMANDS_LOG),
            logsDirectory.resolve(CONNECTIONS_LOG)
        );
    }

    private void writeEntry(Path file, LogEntry entry) throws IOException {
        String storageLine = formatForStorage(entry);
        // The file is opened per entry and created if absent; its parent directory must already
        // exist.
        try (BufferedWriter writer = Files.newBufferedWriter(
            file,
            StandardCharsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND
        )) {
            writer.write(storageLine);
            writer.newLine();
        }
    }

    /**
     * Formats a LogEntry as a pipe-delimited storage line,
     * escaping backslashes, pipes and newlines in the content.
     */
    private String formatForStorage(LogEntry entry) {
        // Null IP is written as an empty field and read back as null. Newlines in content are
        // escaped so every entry stays on one line.
        return String.format(STORAGE_FORMAT,
            DateTimeFormatter.ISO_INSTANT.format(entry.timestamp()),
            entry.type().name(),
            entry.playerUuid().toString(),
            entry.playerName(),
            entry.world(),
            entry.x(),
            entry.y(),
            entry.z(),
            entry.ip() != null ? entry.ip() : "",
            entry.content()
                .replace("\\", "\\\\")
                .replace("|", "\\|")
                .replace("\n", "\\n")
        );
    }

    /**
     * Parses a storage line back into a LogEntry, unescaping the content.
     * Returns null if the line cannot be parsed.
     */
    private LogEntry parseStorageLine(String line) {
        Matcher matcher = STORAGE_PATTERN.matcher(line);
        if (!matcher.matches()) {
            return null;
        }

        try {
            // Any parse failure, such as a bad instant, unknown type name, bad UUID or
            // out-of-range coordinate, makes the line skipped rather than failing the read.
            return LogEntry.builder()
                .timestamp(Instant.parse(matcher.group(1)))
                .type(LogType.valueOf(matcher.group(2)))
                .playerUuid(UUID.fromString(matcher.group(3)))
                .playerName(matcher.group(4))
                .world(matcher.group(5))
                .x(Integer.parseInt(matcher.group(6)))
                .y(Integer.parseInt(matcher.group(7)))
                .z(Integer.parseInt(matcher.group(8)))
                .ip(matcher.group(9).isEmpty() ? null : matcher.group(9))
                .content(ESCAPE_PATTERN.matcher(matcher.group(10))
                    .replaceAll(m -> m.group(1).equals("n") ? "\n" : Matcher.quoteReplacement(m.group(1))))
                .build();
        } catch (Exception e) {
            Logger.getLogger(FileStorageProvider.class.getName())
                  .log(Level.FINE, "Failed to parse log line: " + line, e);
            return null;
        }
    }

    private List<LogEntry> readEntriesFromFile(Path file, Predicate<LogEntry> filter) {
        List<LogEntry> entries = new ArrayList<>();

        if (!Files.exists(file)) {
            return entries;
        }

        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                LogEntry entry = parseStorageLine(line);
                if (entry != null && filter.test(entry)) {
                    entries.add(entry);
                }
            }
        } catch (IOException e) {
            throw new StorageException("Failed to read log file: " + file, e);
        }

        return entries;
    }

    private List<LogEntry> applyPagination(List<LogEntry> entries, int limit, int offset) {
        // Sort by timestamp descending
        entries.sort((a, b) -> b.timestamp().compareTo(a.timestamp()));

        if (offset >= entries.size()) {
            return List.of();
        }

        // With 25 entries, offset 20 and limit 10, end is 25 and 5 entries are returned. The copy
        // detaches the result from the full list.
        int end = Math.min(offset + limit, entries.size());
        return new ArrayList<>(entries.subList(offset, end));
    }

    private long countLines(Path file) {
        if (!Files.exists(file)) {
            return 0;
        }

        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            long count = 0;
            while (reader.readLine() != null) {
                count++;
            }
            return count;
        } catch (IOException e) {
            throw new StorageException("Failed to count lines in: " + file, e);
        }
    }

    private long deleteOlderThanFromFile(Path file, Instant cutoff) {
        if (!Files.exists(file)) {
            return 0;
        }

        // Lines that fail to parse are not among the entries, so a rewrite leaves them out.
        List<LogEntry> entries = readEntriesFromFile(file, e -> true);
        List<LogEntry> toKeep = entries.stream()
            .filter(e -> !e.timestamp().isBefore(cutoff))
            .toList();

        long deleted = entries.size() - toKeep.size();

        // A file with nothing expired is left untouched.
        if (deleted > 0) {
            try {
                // Rewrite file with remaining entries
                Files.deleteIfExists(file);
                for (LogEntry entry : toKeep) {
                    writeEntry(file, entry);
                }
            } catch (IOException e) {
                throw new StorageException("Failed to rewrite file after deletion: " + file, e);
            }
        }

        return deleted;
    }

    private String sanitizeFileName(String name) {
        // Every character outside letters, digits, "_" and "-" becomes "_", so "Steve.Jr" maps to
        // "Steve_Jr".
        return name.replaceAll("[^a-zA-Z0-9_-]", "_");
    }
}
