// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.component.spatial;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nonnull;
import org.joml.Vector3d;

/** Points with a value each; collect() finds those within a radius. A plain list, rebuilt by its owner's system. */
public class SpatialStructure<T> {
    private final List<Vector3d> positions = new ArrayList<>();
    private final List<T> values = new ArrayList<>();

    public synchronized void clear() {
        this.positions.clear();
        this.values.clear();
    }

    public synchronized void add(@Nonnull Vector3d position, @Nonnull T value) {
        this.positions.add(new Vector3d(position));
        this.values.add(value);
    }

    public synchronized int size() {
        return this.values.size();
    }

    /** Adds to results every value whose position lies within radius of the center. */
    public synchronized void collect(@Nonnull Vector3d center, double radius, @Nonnull List<T> results) {
        double radiusSq = radius * radius;
        for (int i = 0; i < this.positions.size(); i++) {
            if (this.positions.get(i).distanceSquared(center) <= radiusSq) {
                results.add(this.values.get(i));
            }
        }
    }
}
