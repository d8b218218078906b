// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.collision;

import javax.annotation.Nonnull;
import org.joml.Vector2d;
import org.joml.Vector3d;

public final class CollisionMath {
    private CollisionMath() {
    }

    /**
     * Slab test of the ray origin + t * direction against the box placed at (x, y, z).
     * On a hit, minMax.x is the entry t and minMax.y the exit t (in units of direction's length).
     */
    public static boolean intersectRayAABB(@Nonnull Vector3d origin, @Nonnull Vector3d direction,
                                           double x, double y, double z, @Nonnull Box box, @Nonnull Vector2d minMax) {
        double tMin = Double.NEGATIVE_INFINITY;
        double tMax = Double.POSITIVE_INFINITY;
        double[] o = {origin.x, origin.y, origin.z};
        double[] d = {direction.x, direction.y, direction.z};
        double[] lo = {x + box.min.x, y + box.min.y, z + box.min.z};
        double[] hi = {x + box.max.x, y + box.max.y, z + box.max.z};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0e-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return false;
                continue;
            }
            double t1 = (lo[i] - o[i]) / d[i];
            double t2 = (hi[i] - o[i]) / d[i];
            if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return false;
        }
        if (tMax < 0) return false;
        minMax.set(tMin, tMax);
        return true;
    }

    /**
     * Swept test of a moving box (at position, moved by displacement) against a static box at (x, y, z):
     * returns the fraction of the displacement at first contact in [0, 1], or -1 if they do not meet.
     */
    public static double sweepAABB(@Nonnull Box moving, @Nonnull Vector3d position, @Nonnull Vector3d displacement,
                                   @Nonnull Box other, double x, double y, double z) {
        // Minkowski sum: grow the other box by the moving box and cast the moving box's origin as a ray.
        Box grown = new Box(other.min.x - moving.max.x, other.min.y - moving.max.y, other.min.z - moving.max.z,
                other.max.x - moving.min.x, other.max.y - moving.min.y, other.max.z - moving.min.z);
        Vector2d t = new Vector2d();
        if (!intersectRayAABB(position, displacement, x, y, z, grown, t)) return -1;
        if (t.x > 1.0) return -1;
        return Math.max(0.0, t.x);
    }
}
