/*
 * Stand-in for the IntelliJ Platform's @Storage: the file in the config folder that holds a State.
 */
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A storage file name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Storage {

    String value();
}
