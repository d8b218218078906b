// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core.asset.type.camera;

import com.google.gson.JsonObject;
import com.hypixel.hytale.protocol.AccumulationMode;
import com.hypixel.hytale.protocol.packets.camera.CameraShakeEffect;
import com.hypixel.hytale.server.core.asset.JsonAssetMap;
import com.hypixel.hytale.server.core.asset.JsonFields;

import javax.annotation.Nonnull;

/** A camera shake, from Server/CameraEffect/<Id>.json: Intensity (default 1), Mode (AccumulationMode, default Set). */
public class CameraEffect {
    private static JsonAssetMap<CameraEffect> assetMap;

    private final String id;
    private final float intensity;
    private final AccumulationMode mode;

    public CameraEffect(@Nonnull String id, @Nonnull JsonObject json) {
        this.id = id;
        this.intensity = (float) JsonFields.number(json, "Intensity", 1);
        String mode = JsonFields.string(json, "Mode");
        this.mode = mode == null ? AccumulationMode.Set : AccumulationMode.valueOf(mode);
    }

    @Nonnull
    public static synchronized JsonAssetMap<CameraEffect> getAssetMap() {
        if (assetMap == null) assetMap = JsonAssetMap.load("CameraEffect", CameraEffect::new);
        return assetMap;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    /** The packet that starts this shake on a client. */
    @Nonnull
    public CameraShakeEffect createCameraShakePacket() {
        return new CameraShakeEffect(getAssetMap().getIndex(id), intensity, mode);
    }
}
