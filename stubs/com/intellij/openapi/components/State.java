/*
 * Stand-in for the IntelliJ Platform's @State: names a component's stored State and its file.
 */
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The component name and storage of a PersistentStateComponent. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface State {

    String name();

    Storage[] storages() default {};
}
