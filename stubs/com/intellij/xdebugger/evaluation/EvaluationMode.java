/*
 * Stand-in for the IntelliJ Platform's EvaluationMode: an expression, or a fragment of statements
 * whose last line is the value.
 */
package com.intellij.xdebugger.evaluation;

/** How evaluated text is read. */
public enum EvaluationMode { EXPRESSION, CODE_FRAGMENT }
