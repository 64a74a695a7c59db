/*
 * A ContentVisitor whose callbacks do nothing, so subclasses override only the calls they need.
 */
package org.jallerex.richDoc.model;

public class ContentVisitorAdapter implements ContentVisitor{

    @Override
    public void elementStarted(ICompoundContentElement<?> group) {
    }

    @Override
    public void elementTerminated(ICompoundContentElement<?> group) {
    }

    @Override
    public void visitOther(IInlineElement element) {
    }

    @Override
    public void visitSpace(Space space) {
    }

    @Override
    public void visitWord(Word word) {
    }
    
    @Override
    public boolean shouldProcessElement(ICompoundContentElement comp){
        return true;
    }
}
