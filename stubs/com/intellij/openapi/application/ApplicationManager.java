/*
 * Stand-in for the IntelliJ Platform's ApplicationManager: hands out the one application,
 * starting it on first use. Disposing the application clears it, so the next request is a new
 * start of the host.
 */
package com.intellij.openapi.application;

import com.intellij.openapi.application.impl.ApplicationImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Access to the application. */
public final class ApplicationManager {

    private static Application application;

    private ApplicationManager() {
    }

    public static synchronized @NotNull Application getApplication() {
        if (application == null) {
            application = new ApplicationImpl();
        }
        return application;
    }

    /** Sets the application; null after an exit. */
    public static synchronized void setApplication(@Nullable Application app) {
        application = app;
    }
}
