package com.ralnevex.core.ports.in.logging;

import java.util.concurrent.CompletableFuture;

/**
 * Inbound port defining the contract for logging Minecraft events.
 *
 * <p>This interface represents the use case for persisting log entries.
 *
 * <p><strong>Hexagonal Architecture:</strong> This is an inbound port
 * that decouples the application core from external concerns.
 *
 */
public interface LogEventUseCase {

    /**
     * Executes the log event use case.
     *
     * <p>This method processes the log event, applies any necessary
     * filtering (such as command blacklisting), and persists the entry.
     *
     * @param command the log event command containing all event data
     * @return a CompletableFuture containing the result of the operation
     */
    CompletableFuture<LogEventResult> execute(LogEventCommand command);
}
