// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.math.vector;

import javax.annotation.Nonnull;

/** Pitch, yaw and roll in radians. */
public class Rotation3f implements Cloneable {
    private float pitch;
    private float yaw;
    private float roll;

    public Rotation3f() {
    }

    public Rotation3f(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
    }

    public Rotation3f(@Nonnull Rotation3f other) {
        this(other.pitch, other.yaw, other.roll);
    }

    public float pitch() {
        return this.pitch;
    }

    public float yaw() {
        return this.yaw;
    }

    public float roll() {
        return this.roll;
    }

    public float getPitch() {
        return this.pitch;
    }

    public float getYaw() {
        return this.yaw;
    }

    public float getRoll() {
        return this.roll;
    }

    public Rotation3f setPitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    public Rotation3f setYaw(float yaw) {
        this.yaw = yaw;
        return this;
    }

    public Rotation3f setRoll(float roll) {
        this.roll = roll;
        return this;
    }

    public Rotation3f set(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
        return this;
    }

    public Rotation3f set(@Nonnull Rotation3f other) {
        return this.set(other.pitch, other.yaw, other.roll);
    }

    public Rotation3f addYaw(float delta) {
        this.yaw += delta;
        return this;
    }

    public Rotation3f addPitch(float delta) {
        this.pitch += delta;
        return this;
    }

    @Nonnull
    @Override
    public Rotation3f clone() {
        return new Rotation3f(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Rotation3f r && r.pitch == this.pitch && r.yaw == this.yaw && r.roll == this.roll;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(this.pitch) * 961 + Float.hashCode(this.yaw) * 31 + Float.hashCode(this.roll);
    }

    @Override
    public String toString() {
        return "Rotation3f{pitch=" + this.pitch + ", yaw=" + this.yaw + ", roll=" + this.roll + "}";
    }
}
