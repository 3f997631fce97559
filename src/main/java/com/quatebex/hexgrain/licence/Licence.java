/*
 * Answers whether the plugin is licensed from CheckLicense, with a test override that takes
 * priority, and holds the price and link wording the UI shares. Changes reach subscribers over a
 * message-bus topic: FacadeListener forwards licensing-facade events and setForTests raises the
 * same event, both through fireChanged.
 */
package com.quatebex.hexgrain.licence;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.ui.LicensingFacade;
import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * The single answer to "is this licensed", everywhere it is asked.
 */
public final class Licence {

    /** The full price sentence. */
    public static final String PRICE =
            "$9 once, the same for personal and commercial use, with a 30-day free trial";

    /** The short form for inside a button or a one-line nudge. */
    public static final String SHORT_PRICE = "$9 once, 30-day free trial";

    /** One label for every purchase and activation link. */
    public static final String GET_LICENCE = "Get a licence or trial";

    /**
     * Null means no override; volatile so that a value set on one thread is seen by readers on
     * other threads.
     */
    @Nullable
    private static volatile Boolean testOverride;

    public interface Listener {
        /**
         * fireChanged calls every subscriber on this topic.
         */
        Topic<Listener> TOPIC = Topic.create("Hexgrain licence", Listener.class);

        void licenceChanged();
    }

    private Licence() {
    }

    public static boolean isLicensed() {
        Boolean override = testOverride;
        if (override != null) {
            return override;
        }
        // Boolean.TRUE.equals treats a null answer from CheckLicense as unlicensed.
        return Boolean.TRUE.equals(CheckLicense.isLicensed());
    }

    /** The product code of the licence, or {@code null}. */
    @Nullable
    public static String productCode() {
        return CheckLicense.productCode();
    }

    /**
     * The one line every locked control shows when it needs an explanation.
     */
    @NotNull
    public static String lockedLine(@NotNull String feature) {
        // Only the first character is lowercased, so 'Find bytes' becomes 'Licence needed for find
        // bytes: ...'. feature must be non-empty, because charAt(0) throws on an empty string.
        return "Licence needed for " + Character.toLowerCase(feature.charAt(0))
                + feature.substring(1) + ": " + SHORT_PRICE + ".";
    }

    public static void openRegistration() {
        CheckLicense.requestLicense(null);
    }

    @TestOnly
    public static void setForTests(@Nullable Boolean licensed) {
        testOverride = licensed;
        // Fires so that open UI reacts to a forced state exactly as it does to a real licence
        // change.
        fireChanged();
    }

    /**
     * Tells every listener that the licence state changed: called from the
     * facade callback and from the test override.
     */
    static void fireChanged() {
        // syncPublisher delivers to each subscriber on the calling thread before returning.
        ApplicationManager.getApplication().getMessageBus()
                .syncPublisher(Listener.TOPIC).licenceChanged();
    }

    /** Forwards the licensing facade's state changes. */
    public static final class FacadeListener implements LicensingFacade.LicenseStateListener {
        @Override
        public void licenseStateChanged(@Nullable LicensingFacade facade) {
            fireChanged();
        }
    }
}
