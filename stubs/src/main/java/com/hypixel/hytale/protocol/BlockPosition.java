// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol;

public class BlockPosition {
    public int x;
    public int y;
    public int z;

    public BlockPosition() {
    }

    public BlockPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "BlockPosition(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
