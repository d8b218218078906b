// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.protocol;

import org.joml.Vector3f;

public class ServerCameraSettings {
    public float positionLerpSpeed;
    public float rotationLerpSpeed;
    public boolean allowPitchControls;
    public boolean sendMouseMotion;
    public boolean skipCharacterPhysics;
    public boolean isFirstPerson;
    public boolean displayReticle;
    public boolean eyeOffset;
    public boolean displayCursor;
    public MouseInputTargetType mouseInputTargetType;
    public MovementForceRotationType movementForceRotationType;
    public AttachedToType attachedToType;
    public PositionDistanceOffsetType positionDistanceOffsetType;
    public PositionType positionType;
    public RotationType rotationType;
    public CanMoveType canMoveType;
    public ApplyMovementType applyMovementType;
    public ApplyLookType applyLookType;
    public MouseInputType mouseInputType;
    public Vector3f movementMultiplier;
    public Vector3f planeNormal;
    public Position position;
    public Direction rotation;

    @Override
    public String toString() {
        return "ServerCameraSettings(position=" + this.position + ", rotation=" + this.rotation
                + ", positionType=" + this.positionType + ", rotationType=" + this.rotationType
                + ", firstPerson=" + this.isFirstPerson + ", cursor=" + this.displayCursor + ")";
    }
}
