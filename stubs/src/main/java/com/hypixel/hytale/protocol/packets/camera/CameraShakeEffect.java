// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol.packets.camera;

import com.hypixel.hytale.protocol.AccumulationMode;
import com.hypixel.hytale.protocol.Packet;

public class CameraShakeEffect implements Packet {
    public int cameraEffectIndex;
    public float intensity;
    public AccumulationMode mode;

    public CameraShakeEffect() {
    }

    public CameraShakeEffect(int cameraEffectIndex, float intensity, AccumulationMode mode) {
        this.cameraEffectIndex = cameraEffectIndex;
        this.intensity = intensity;
        this.mode = mode;
    }

    @Override
    public String toString() {
        return "CameraShakeEffect(effect=" + this.cameraEffectIndex + ", intensity=" + this.intensity + ", mode=" + this.mode + ")";
    }
}
