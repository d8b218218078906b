// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.common;

import com.hypixel.hytale.codec.validation.Validator;

import javax.annotation.Nonnull;

/** Checks that a field names a common asset (a file path under Common/) of the right kind. */
public final class CommonAssetValidator {
    public static final Validator<String> MODEL_ITEM = path(".blockymodel");
    public static final Validator<String> TEXTURE_CHARACTER = path(".png");

    private CommonAssetValidator() {
    }

    @Nonnull
    private static Validator<String> path(@Nonnull String extension) {
        return value -> value == null || value.isEmpty() || (value.endsWith(extension) && !value.startsWith("/") && !value.contains(".."))
                ? null
                : "\"" + value + "\" is not a relative " + extension + " asset path";
    }
}
