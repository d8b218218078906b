// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.npc.corecomponents.builders;

import com.hypixel.hytale.server.npc.asset.builder.Builder;
import com.hypixel.hytale.server.npc.instructions.Action;

/** Base of the builders of NPC actions (role JSON: "InteractionActions": [{"Type": "<registered name>", ...}]). */
public abstract class BuilderActionBase extends Builder<Action> {
}
