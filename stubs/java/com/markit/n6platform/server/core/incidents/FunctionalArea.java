// Stand-in for the server platform (see README, "Stand-ins").
package com.markit.n6platform.server.core.incidents;

/**
 * The part of the server an incident or check belongs to.
 */
public class FunctionalArea {
    private final String name;

    public FunctionalArea(String id, String image, String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
