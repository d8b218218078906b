// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** One client's connection: records every packet written to it, in order, for a run to read back. */
public class PacketHandler {
    private final List<Packet> sent = new ArrayList<>();

    public void write(@Nonnull Packet packet) {
        synchronized (this.sent) {
            this.sent.add(packet);
        }
    }

    public void writeNoCache(@Nonnull Packet packet) {
        this.write(packet);
    }

    @Nonnull
    public List<Packet> getSent() {
        synchronized (this.sent) {
            return List.copyOf(this.sent);
        }
    }

    /** Returns the packets written since the last call and forgets them. */
    @Nonnull
    public List<Packet> drainSent() {
        synchronized (this.sent) {
            List<Packet> out = new ArrayList<>(this.sent);
            this.sent.clear();
            return out;
        }
    }
}
