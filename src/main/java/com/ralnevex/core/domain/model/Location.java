package com.ralnevex.core.domain.model;

import java.util.Objects;

/**
 * Value Object representing a block location in a world.
 *
 * @param world the world name
 * @param x block x
 * @param y block y
 * @param z block z
 */
public record Location(String world, int x, int y, int z) {

    /**
     * Compact constructor with validation.
     *
     * @throws NullPointerException if world is null
     */
    public Location {
        Objects.requireNonNull(world, "World must not be null");
    }

    /**
     * Creates a Location from a world name and block coordinates.
     *
     * @return a new Location instance
     */
    public static Location of(String world, int x, int y, int z) {
        return new Location(world, x, y, z);
    }
}
