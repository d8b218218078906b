// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component;

/** A named band of systems; groups run in the order they were registered, ungrouped systems first. */
public final class SystemGroup<ECS_TYPE> {
    private final int index;
    private final String name;

    SystemGroup(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return this.index;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return "SystemGroup{" + this.name + "}";
    }
}
