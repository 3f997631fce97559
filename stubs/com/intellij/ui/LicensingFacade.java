/*
 * Stand-in for the IntelliJ Platform's LicensingFacade. The stand-in host has no licensing
 * service, so there is never a facade and its state never changes; the listener interface and
 * its topic exist so that plugin.xml's listener can be subscribed.
 */
package com.intellij.ui;

import com.intellij.util.messages.Topic;

import org.jetbrains.annotations.Nullable;

/** The licensing service of the IDE. */
public final class LicensingFacade {

    private LicensingFacade() {
    }

    /** Told when licences change. */
    public interface LicenseStateListener {

        Topic<LicenseStateListener> TOPIC = Topic.create("Licence state", LicenseStateListener.class);

        void licenseStateChanged(@Nullable LicensingFacade facade);
    }
}
