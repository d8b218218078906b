// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgumentType<String> STRING = new ArgumentType<>("string", token -> token);

    private ArgTypes() {
    }
}
