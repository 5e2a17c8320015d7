package com.ralnevex.api;

/**
 * The kinds of player activity that RalneVex logs.
 */
public enum LogType {
    /** A chat message. */
    CHAT,
    /** A command typed by a player, with its leading slash. */
    COMMAND,
    /** A player joining the server. */
    LOGIN,
    /** A player leaving the server. */
    LOGOUT
}
