// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.logger;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Plain logger: writes "[time LEVEL] [Name] message" (and the cause's stack trace) to standard error. */
public class HytaleLogger {
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private final String name;

    protected HytaleLogger(@Nonnull String name) {
        this.name = name;
    }

    /** A logger named after the class that calls this method. */
    @Nonnull
    public static HytaleLogger forEnclosingClass() {
        return new HytaleLogger(WALKER.getCallerClass().getSimpleName());
    }

    @Nonnull
    public Api atInfo() {
        return new Api("INFO");
    }

    @Nonnull
    public Api atWarning() {
        return new Api("WARN");
    }

    @Nonnull
    public Api atSevere() {
        return new Api("SEVERE");
    }

    public class Api {
        private final String level;
        @Nullable
        private Throwable cause;

        Api(String level) {
            this.level = level;
        }

        @Nonnull
        public Api withCause(@Nullable Throwable cause) {
            this.cause = cause;
            return this;
        }

        public void log(@Nullable String message) {
            PrintStream out = System.err;
            synchronized (out) {
                out.println("[" + LocalTime.now().format(TIME) + " " + level + "] [" + name + "] " + message);
                if (cause != null) cause.printStackTrace(out);
            }
        }
    }
}
