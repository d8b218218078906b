// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.server.core;

import java.awt.Color;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Chat/UI text: raw text or a translation key, with an optional colour. toString() is the plain text. */
public final class Message {
    @Nullable
    private final String rawText;
    @Nullable
    private final String translationKey;
    @Nullable
    private Color color;

    private Message(@Nullable String rawText, @Nullable String translationKey) {
        this.rawText = rawText;
        this.translationKey = translationKey;
    }

    @Nonnull
    public static Message raw(@Nonnull String text) {
        return new Message(text, null);
    }

    @Nonnull
    public static Message translation(@Nonnull String key) {
        return new Message(null, key);
    }

    @Nonnull
    public Message color(@Nonnull Color color) {
        this.color = color;
        return this;
    }

    @Nullable
    public String getRawText() {
        return this.rawText;
    }

    @Nullable
    public String getTranslationKey() {
        return this.translationKey;
    }

    @Nullable
    public Color getColor() {
        return this.color;
    }

    /** The text as a client without language files would show it: the raw text, else the translation key. */
    @Override
    public String toString() {
        return this.rawText != null ? this.rawText : String.valueOf(this.translationKey);
    }
}
