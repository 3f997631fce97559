/*
 * Holds the application-level State that the platform saves in hexgrain.xml and restores through
 * loadState. State fields are kept exactly as written; the getters clamp or replace anything
 * outside the allowed set, so callers only ever read valid values while storage keeps whatever was
 * written.
 */
package com.quatebex.hexgrain.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.Storage;
import com.quatebex.hexgrain.core.CharsetMode;

import org.jetbrains.annotations.NotNull;

/**
 * Application-wide settings. Every value is range-checked on read, so a
 * hand-edited storage cannot turn a row into a million bytes.
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "Hexgrain", storages = @Storage("hexgrain.xml"))
public final class HexgrainSettings implements PersistentStateComponent<HexgrainSettings.State> {

    public static final int MIN_READ_LIMIT_S = 1;
    public static final int MAX_READ_LIMIT_S = 120;

    /**
     * Public mutable fields with defaults; the defaults apply when nothing has been stored.
     */
    public static final class State {
        public int bytesPerRow = 16;
        public int columns = 8;
        public String charset = CharsetMode.ASCII.name();
        public int readLimitSeconds = 10;
    }

    /**
     * Replaced whole by loadState and handed out live by getState.
     */
    private State state = new State();

    public static @NotNull HexgrainSettings getInstance() {
        return ApplicationManager.getApplication().getService(HexgrainSettings.class);
    }

    @Override
    public @NotNull State getState() {
        return state;
    }

    @Override
    public void loadState(@NotNull State state) {
        // Taken as is, with no checks, because the getters do the validation on every read.
        this.state = state;
    }

    public int bytesPerRow() {
        int b = state.bytesPerRow;
        // Only 8, 16 and 32 are kept: a stored 64 or 0 reads as 16.
        return b == 8 || b == 32 ? b : 16;
    }

    public int columns() {
        int c = state.columns;
        // Only 4, 8, 16 and 32 are kept: a stored 12 reads as 8.
        return c == 4 || c == 16 || c == 32 ? c : 8;
    }

    public @NotNull CharsetMode charset() {
        try {
            return CharsetMode.valueOf(state.charset);
        } catch (IllegalArgumentException | NullPointerException e) {
            return CharsetMode.ASCII;
        }
    }

    public long readLimitMillis() {
        // Clamped to 1 to 120 seconds: a stored 0 gives 1000 ms, and a stored 500 gives 120000 ms.
        int seconds = Math.max(MIN_READ_LIMIT_S, Math.min(MAX_READ_LIMIT_S, state.readLimitSeconds));
        return seconds * 1000L;
    }
}
