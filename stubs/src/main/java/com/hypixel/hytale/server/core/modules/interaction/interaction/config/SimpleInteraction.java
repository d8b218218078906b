// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;

/** A step that does nothing of its own and is done at once; subclasses override handle and call super.handle. */
public class SimpleInteraction extends Interaction {
    public static final BuilderCodec<SimpleInteraction> CODEC = BuilderCodec.builder(SimpleInteraction.class, SimpleInteraction::new).build();

    public SimpleInteraction() {
    }
}
