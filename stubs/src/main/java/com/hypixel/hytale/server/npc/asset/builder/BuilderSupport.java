// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.npc.asset.builder;

import javax.annotation.Nonnull;

/** What a builder is told while a role's components are built: the role being built. */
public class BuilderSupport {
    private final String roleName;

    public BuilderSupport(@Nonnull String roleName) {
        this.roleName = roleName;
    }

    @Nonnull
    public String getRoleName() {
        return roleName;
    }
}
