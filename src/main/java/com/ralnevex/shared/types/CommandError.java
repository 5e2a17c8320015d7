package com.ralnevex.shared.types;

import java.util.List;
import java.util.Objects;

/**
 * Sealed interface representing command execution errors.
 * <p>
 * This type provides compile-time exhaustive pattern matching for all command error cases.
 * </p>
 * 
 */
public sealed interface CommandError permits 
    CommandError.NoPermission,
    CommandError.InvalidArgs,
    CommandError.PlayerOnly,
    CommandError.ConsoleOnly,
    CommandError.SubcommandNotFound,
    CommandError.PlayerNotFound,
    CommandError.OnCooldown,
    CommandError.ExecutionFailed,
    CommandError.StorageUnavailable {

    /**
     * Returns a user-friendly message describing the error.
     * <p>
     * This message should be suitable for display to command senders.
     * </p>
     *
     * @return User-friendly error message
     */
    String userMessage();

    /**
     * User lacks required permission.
     */
    record NoPermission(
        String permission
    ) implements CommandError {
        
        /**
         * permission is required but userMessage() stays generic and never reveals which
         * permission was missing.
         */
        public NoPermission {
            Objects.requireNonNull(permission, "permission must not be null");
        }

        @Override
        public String userMessage() {
            return "You don't have permission to use this command.";
        }
    }

    /**
     * Invalid command arguments provided.
     */
    record InvalidArgs(
        String usage,
        String invalidArgument,
        String reason
    ) implements CommandError {
        
        /**
         * Only usage is required. invalidArgument and reason may be null, and their presence
         * selects which of the three messages userMessage() builds.
         */
        public InvalidArgs {
            Objects.requireNonNull(usage, "usage must not be null");
        }
        
        /**
         * Creates an InvalidArgs error with just usage information.
         *
         * @param usage The correct usage string
         */
        public InvalidArgs(String usage) {
            this(usage, null, null);
        }
        
        /**
         * Creates an InvalidArgs error with usage and invalid argument (no reason).
         *
         * @param usage The correct usage string
         * @param invalidArgument The invalid argument
         */
        public InvalidArgs(String usage, String invalidArgument) {
            this(usage, invalidArgument, null);
        }

        @Override
        public String userMessage() {
            // Most specific form first. With argument "abc", reason "not a number" and usage "/cmd
            // <page>" this yields "Invalid argument 'abc': not a number" followed by a usage line.
            if (invalidArgument != null && reason != null) {
                return "Invalid argument '" + invalidArgument + "': " + reason + 
                       "\nUsage: " + usage;
            } else if (invalidArgument != null) {
                // A reason without an invalidArgument is dropped, and the generic form below is
                // used.
                return "Invalid argument: " + invalidArgument + "\nUsage: " + usage;
            } else {
                return "Invalid arguments. Usage: " + usage;
            }
        }
    }

    /**
     * Command can only be executed by players.
     */
    record PlayerOnly(
        String commandName
    ) implements CommandError {
        
        /**
         * commandName is required even though the message does not include it.
         */
        public PlayerOnly {
            Objects.requireNonNull(commandName, "commandName must not be null");
        }

        @Override
        public String userMessage() {
            return "This command can only be executed by players.";
        }
    }

    /**
     * Command can only be executed from console.
     */
    record ConsoleOnly(
        String commandName
    ) implements CommandError {
        
        public ConsoleOnly {
            Objects.requireNonNull(commandName, "commandName must not be null");
        }

        @Override
        public String userMessage() {
            return "This command can only be executed from the console.";
        }
    }

    /**
     * Subcommand not found.
     */
    record SubcommandNotFound(
        String subcommand,
        List<String> availableSubcommands
    ) implements CommandError {
        
        public SubcommandNotFound {
            Objects.requireNonNull(subcommand, "subcommand must not be null");
            Objects.requireNonNull(availableSubcommands, "availableSubcommands must not be null");
            // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list do
            // not alter the message. It also throws on null elements.
            availableSubcommands = List.copyOf(availableSubcommands);
        }

        @Override
        public String userMessage() {
            // With no alternatives the "Available:" line is left out rather than printed empty.
            if (availableSubcommands.isEmpty()) {
                return "Unknown subcommand: " + subcommand;
            }
            
            // For ["logs", "stats"] this yields "Available: logs, stats".
            String available = String.join(", ", availableSubcommands);
            return "Unknown subcommand: " + subcommand + "\nAvailable: " + available;
        }
    }

    /**
     * Target player not found (for player-specific commands).
     */
    record PlayerNotFound(
        String playerName
    ) implements CommandError {
        
        public PlayerNotFound {
            Objects.requireNonNull(playerName, "playerName must not be null");
        }

        @Override
        public String userMessage() {
            return "Player not found: " + playerName;
        }
    }

    /**
     * Command is on cooldown.
     */
    record OnCooldown(
        long remainingSeconds
    ) implements CommandError {
        
        /**
         * Zero is allowed and produces "Please wait 0 seconds before using this command again."
         */
        public OnCooldown {
            if (remainingSeconds < 0) {
                throw new IllegalArgumentException("remainingSeconds must be non-negative");
            }
        }

        @Override
        public String userMessage() {
            return "Please wait " + remainingSeconds + " seconds before using this command again.";
        }
    }

    /**
     * Command execution failed.
     */
    record ExecutionFailed(
        String message,
        Throwable cause
    ) implements CommandError {
        
        public ExecutionFailed {
            Objects.requireNonNull(message, "message must not be null");
        }
        
        /**
         * Creates an ExecutionFailed error with a message only.
         *
         * @param message The error message
         */
        public ExecutionFailed(String message) {
            this(message, null);
        }

        @Override
        public String userMessage() {
            // The message is shown to the sender as given. cause never appears in it.
            return "Command failed: " + message;
        }
    }

    /**
     * Storage is unavailable.
     */
    record StorageUnavailable(
        String storageType
    ) implements CommandError {
        
        public StorageUnavailable {
            Objects.requireNonNull(storageType, "storageType must not be null");
        }

        @Override
        public String userMessage() {
            // storageType is kept on the record but the sender only sees this generic text.
            return "Storage is currently unavailable. Please try again later.";
        }
    }
}
