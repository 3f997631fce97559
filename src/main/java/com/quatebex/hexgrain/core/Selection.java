/*
 * Tracks a caret and an inclusive range of element indexes, where a negative anchor alone marks
 * the selection as empty. Anchor and caret may be in either order. start, end and length normalize
 * them, and clamp pulls both back inside a source that has shrunk.
 */
package com.quatebex.hexgrain.core;

/**
 * The caret and the selection, as element indexes. An empty selection has a negative anchor.
 */
public final class Selection {
  private long anchor = -1;
  private long caret = -1;

  public boolean isEmpty() {
    return anchor < 0;
  }

  public void clear() {
    anchor = caret = -1;
  }

  /** Select exactly {@code anchor..caret}. */
  public void set(long anchor, long caret) {
    this.anchor = anchor;
    this.caret = caret;
  }

  /** Move the caret, growing the selection from a fresh anchor when there is none yet. */
  public void extendTo(long caret) {
    if (anchor < 0) anchor = caret;
    this.caret = caret;
  }

  public long anchor() {
    return anchor;
  }

  public long caret() {
    return caret;
  }

  public long start() {
    return Math.min(anchor, caret);
  }

  public long end() {
    return Math.max(anchor, caret);
  }

  public long length() {
    // The range is inclusive: anchor 7 and caret 4 give start 4, end 7 and length 4.
    return isEmpty() ? 0 : end() - start() + 1;
  }

  public boolean contains(long index) {
    return !isEmpty() && index >= start() && index <= end();
  }

  /** Pull the selection back inside a source that has changed size. */
  public void clamp(long length) {
    if (isEmpty()) return;
    if (length <= 0) {
      clear();
      return;
    }
    // With a new length of 5, an index of 9 becomes 4, while indexes already below 5 stay where
    // they are.
    anchor = Math.min(anchor, length - 1);
    caret = Math.min(caret, length - 1);
  }
}
