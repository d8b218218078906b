// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public record ItemGridSlot(ItemStack itemStack) {
}
