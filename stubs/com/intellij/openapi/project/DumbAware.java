/*
 * Stand-in for the IntelliJ Platform's DumbAware: marks an action that works while indexes are
 * built. The stand-in has no indexing, so the mark changes nothing.
 */
package com.intellij.openapi.project;

/** Marker for actions available during indexing. */
public interface DumbAware {
}
