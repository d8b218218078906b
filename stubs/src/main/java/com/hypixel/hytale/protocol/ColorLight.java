// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol;

public class ColorLight {
    public byte radius;
    public byte red;
    public byte green;
    public byte blue;

    public ColorLight() {
    }

    public ColorLight(byte radius, byte red, byte green, byte blue) {
        this.radius = radius;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public String toString() {
        return "ColorLight(" + this.radius + ", " + this.red + ", " + this.green + ", " + this.blue + ")";
    }
}
