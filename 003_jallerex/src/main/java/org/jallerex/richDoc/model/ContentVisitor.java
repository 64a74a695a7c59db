/*
 * Callbacks for walking content: words, spaces and other inline elements one at a time, with
 * compounds bracketed by start and end calls.
 */
package org.jallerex.richDoc.model;

public interface ContentVisitor {
    public abstract void visitSpace(Space space);
    public abstract void visitWord(Word word);
    public abstract void visitOther(IInlineElement element);
    public abstract void elementStarted(ICompoundContentElement<?> group);
    public abstract void elementTerminated(ICompoundContentElement<?> group);
    /**
     * Returns whether the given compound element should be visited.
     */
    public boolean shouldProcessElement(ICompoundContentElement comp);
}
