/*
 * Stand-in for the IntelliJ Platform's XValueNodeImpl: a named row of the Variables view. It asks
 * its value for a presentation when made and keeps what the value reports.
 */
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.XValuePlace;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A variable row. */
public final class XValueNodeImpl implements XValueNode {

    private final String name;
    private final XValue value;
    private volatile @Nullable XValuePresentation presentation;

    public XValueNodeImpl(@NotNull String name, @NotNull XValue value) {
        this.name = name;
        this.value = value;
        value.computePresentation(this, XValuePlace.TREE);
    }

    public @Nullable String getName() {
        return name;
    }

    public @NotNull XValue getValueContainer() {
        return value;
    }

    public @Nullable XValuePresentation getValuePresentation() {
        return presentation;
    }

    /** The presented text, every part of it joined. */
    public @NotNull String getRawValue() {
        XValuePresentation p = presentation;
        StringBuilder sb = new StringBuilder();
        if (p != null) {
            p.renderValue(new XValuePresentation.XValueTextRenderer() {
                @Override public void renderValue(@NotNull String v) { sb.append(v); }
                @Override public void renderStringValue(@NotNull String v) { sb.append('"').append(v).append('"'); }
                @Override public void renderNumericValue(@NotNull String v) { sb.append(v); }
                @Override public void renderKeywordValue(@NotNull String v) { sb.append(v); }
                @Override public void renderValue(@NotNull String v, @NotNull TextAttributesKey key) { sb.append(v); }
                @Override public void renderStringValue(@NotNull String v, @Nullable String chars, int max) {
                    renderStringValue(v);
                }
                @Override public void renderComment(@NotNull String comment) { sb.append(comment); }
                @Override public void renderSpecialSymbol(@NotNull String symbol) { sb.append(symbol); }
                @Override public void renderError(@NotNull String error) { sb.append(error); }
            });
        }
        return sb.toString();
    }

    /**
     * The icon and hasChildren are ignored in this stub, while the platform's node shows the icon
     * and lets the row expand when hasChildren is true.
     */
    @Override
    public void setPresentation(@Nullable Icon icon, @Nullable String type, @NotNull String value,
                                boolean hasChildren) {
        presentation = new XValuePresentation() {
            @Override
            public @Nullable String getType() {
                return type;
            }

            @Override
            public void renderValue(@NotNull XValueTextRenderer renderer) {
                renderer.renderValue(value);
            }
        };
    }

    @Override
    public void setPresentation(@Nullable Icon icon, @NotNull XValuePresentation presentation, boolean hasChildren) {
        this.presentation = presentation;
    }

    @Override
    public void setFullValueEvaluator(@NotNull XFullValueEvaluator fullValueEvaluator) {
        // The row shows the presented text only.
    }

    /**
     * This stub always gives false, whereas the platform's node turns obsolete once its tree is
     * rebuilt, so a late presentation still lands on this row here.
     */
    @Override
    public boolean isObsolete() {
        return false;
    }

    @Override
    public String toString() {
        XValuePresentation p = presentation;
        String type = p != null ? p.getType() : null;
        return name + " = " + (type != null ? "(" + type + ") " : "") + getRawValue();
    }
}
