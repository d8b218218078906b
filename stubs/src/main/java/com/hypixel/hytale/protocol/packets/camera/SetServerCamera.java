// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol.packets.camera;

import com.hypixel.hytale.protocol.ClientCameraView;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ServerCameraSettings;

import javax.annotation.Nullable;

public record SetServerCamera(ClientCameraView clientCameraView, boolean isLocked,
                              @Nullable ServerCameraSettings cameraSettings) implements Packet {
}
