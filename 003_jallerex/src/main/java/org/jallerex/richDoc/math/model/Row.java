/*
 * Concrete math row with the default tag "row", drawn by RowView. createNew builds either a row
 * holding one new MathWord or a row around given content, which is left empty for null. isCompound
 * here skips children that WordBase.isEmptyWord accepts, whereas the RowBase version skips dummy
 * words.
 */
package org.jallerex.richDoc.math.model;

import org.jallerex.richDoc.math.view.RowView;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;

public class Row extends RowBase {

	public Row() {
		super("row");
	}

	public Row(String tagName) {
		super(tagName);
	}

	public Row(String tagName, String clazz, String id) {
		super(tagName, clazz, id);
	}

	public Row(String tagName, String clazz, String id, String userId) {
		super(tagName, clazz, id, userId);
	}

	public static Row createNew() {
		Row res = new Row();
		res.addChild(MathWord.createNew());
		return res;
	}

	public static Row createNew(IMathBox _content) {
		Row res = new Row();
		// Null content gives an empty row.
		if (_content != null) res.addChild(_content);
		return res;
	}

	public IViewElement createView(ICompoundViewElement parent, IStyles ruleStore) {
		return new RowView(this, parent, ruleStore);
	}

	public boolean isCompound() {
		// Becomes true once a second child that is not an empty word is found; for example [x, +,
		// y] is compound and [empty word, x] is not.
		boolean firstFound = false;
		for (IMathBox b : this)
			if (!WordBase.isEmptyWord(b)) {
				if (firstFound) return true;
				else firstFound = true;
			}

		return false;
	}

}
