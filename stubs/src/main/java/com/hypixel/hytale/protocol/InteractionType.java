// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary, Secondary, Use, Ability
}
