// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.ui;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** Placement of a UI element; only the sides that were set are sent. */
public class Anchor {
    private final Map<String, Value<Integer>> sides = new LinkedHashMap<>();

    public void setLeft(@Nullable Value<Integer> value) { this.put("Left", value); }

    public void setRight(@Nullable Value<Integer> value) { this.put("Right", value); }

    public void setTop(@Nullable Value<Integer> value) { this.put("Top", value); }

    public void setBottom(@Nullable Value<Integer> value) { this.put("Bottom", value); }

    public void setHeight(@Nullable Value<Integer> value) { this.put("Height", value); }

    private void put(String side, @Nullable Value<Integer> value) {
        if (value == null) {
            this.sides.remove(side);
        } else {
            this.sides.put(side, value);
        }
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("(");
        this.sides.forEach((side, value) -> out.append(out.length() > 1 ? ", " : "").append(side).append(": ").append(value));
        return out.append(")").toString();
    }
}
