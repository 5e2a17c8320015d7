// Stand-in for Bukkit's Command (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
