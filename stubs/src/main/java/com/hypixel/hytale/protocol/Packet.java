// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol;

/** What the server sends to a client; a PacketHandler records each one. */
public interface Packet {
}
