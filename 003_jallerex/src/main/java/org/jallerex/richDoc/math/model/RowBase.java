/*
 * Ordered list of math boxes forming one horizontal row, the common base of Row. It writes XML as
 * its start-element attributes followed by its children. It reports an HTML or text form only when
 * every child has one, and accepts the caret when any child does. consolidateEmptyBoxes keeps
 * MathWord slots around a cursor position and returns the adjusted position. toString names the
 * row by its slot in a CompoundMathBox parent.
 */
package org.jallerex.richDoc.math.model;

import java.io.IOException;

import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.model.WriteXmlContext;

public abstract class RowBase extends CompoundContentElement<IMathBox> implements
		ICompoundMathBox<IMathBox> {

	public RowBase() {
		super("row");
	}

	public RowBase(String tagName) {
		super(tagName);
	}

	public RowBase(String tagName, String clazz, String id) {
		super(tagName, clazz, id);
	}

	public RowBase(String tagName, String clazz, String id, String userId) {
		super(tagName, clazz, id, userId);
	}

	@Override
	public void writeXml(final WriteXmlContext _context) {
		// Attributes are written first and then the children, replacing the inherited writeXml.
		writeStartElementAttributes(_context);
		writeChildren(_context);
	}

	@Override
	public boolean canContainCaret() {
		for (IMathBox child : children)
			if (child.canContainCaret()) return true;
		return false;
	}

	public boolean isEmpty() {
		if (getChildCount() == 0) return true;
		// After the zero check this means exactly one child; a single MathWord with empty text
		// counts as empty, and a single non-word child does not.
		if (getChildCount() <= 1 && getChild(0) instanceof MathWord)
			return ((MathWord) getChild(0)).getText().length() == 0;
		return false;
	}

	public boolean hasHtmlRepresentation() {
		for (int i = 0; i < getChildCount(); i++)
			if (!getChild(i).hasHtmlRepresentation()) return false;
		return true;
	}

	@Override
	public boolean hasTextRepresentation() {
		for (int i = 0; i < getChildCount(); i++)
			if (!getChild(i).hasTextRepresentation()) return false;
		return true;
	}

	@Override
	public void writeHtml(final WriteHtmlContext _context) throws IOException {
		super.writeHtml(_context);
	}

	@Override
	public String toString() {
		if (getContentParent() instanceof CompoundMathBox) {
			// Names the row by the enum value that indexOfAsEnum gives for it in a CompoundMathBox
			// parent; any other parent gives "Row".
			return ((CompoundMathBox) getContentParent()).indexOfAsEnum(this).toString();
		}
		return "Row";
	}

	public int consolidateEmptyBoxes(int contentNo) {
		// An empty row gets one new MathWord and position 0.
		if (getChildCount() == 0) {
			addChild(MathWord.createNew());
			return 0;
		}
		// The position is clamped into range first; for example -3 becomes 0, and 7 in a
		// three-child row becomes 2.
		if (contentNo < 0) contentNo = 0;
		if (contentNo >= getChildCount()) contentNo = getChildCount() - 1;
		IMathBox item = getChild(contentNo);
		// A dummy at the position is removed if a MathWord follows it, or else if one precedes it,
		// in which case the position moves back to that word.
		if (MathWord.isDummy(item)) {
			if (contentNo + 1 < getChildCount() && getChild(contentNo + 1) instanceof MathWord)
				removeChild(contentNo);
			else if (contentNo > 0 && getChild(contentNo - 1) instanceof MathWord) {
				removeChild(contentNo);
				contentNo--;
			}
		}
		else
			if (item instanceof MathWord) {
				// A real word absorbs dummy neighbours; removing the one before it shifts the
				// position down by one.
				if (contentNo + 1 < getChildCount() && MathWord.isDummy(getChild(contentNo + 1)))
					removeChild(contentNo + 1);
				if (contentNo > 0 && MathWord.isDummy(getChild(contentNo - 1))) {
					removeChild(contentNo - 1);
					contentNo--;
				}
			}
			else {
				// For a non-word box, a new MathWord is added after it unless one is already
				// there, then before it unless one is there. Inserting before pushes the box to
				// contentNo + 1, and the returned contentNo points at the new word; for example
				// [fraction] at 0 becomes [word, fraction, word] and 0 is returned.
				if (contentNo + 1 >= getChildCount() || !(getChild(contentNo + 1) instanceof MathWord))
					addChild(contentNo + 1, MathWord.createNew());
				if (contentNo == 0 || !(getChild(contentNo - 1) instanceof MathWord))
					addChild(contentNo, MathWord.createNew());
			}
		return contentNo;
	}

	public void copySelectionAsText(final StringBuilder _buffer, final int _width) {
		for (final IMathBox b : this)
			b.copySelectionAsText(_buffer, _width);
	}

	public boolean isCompound() {
		boolean firstFound = false;
		// Counts non-dummy children and stops at the second, so an empty row is not compound.
		for (IMathBox b : children)
			if (!MathWord.isDummy(b)) {
				if (firstFound) return true;
				else firstFound = true;
			}

		return false;
	}

}
