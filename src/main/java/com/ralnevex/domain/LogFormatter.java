package com.ralnevex.domain;

import java.util.Objects;

/**
 * Holds the logging.format template for file storage, which takes it but formats nothing with
 * it yet.
 */
public class LogFormatter {

    private final String format;

    public LogFormatter(String format) {
        this.format = Objects.requireNonNull(format, "format must not be null");
    }
}
