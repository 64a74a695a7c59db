package org.jallerex.dict;

import java.util.ArrayList;
import java.util.Collections;

import org.jallerex.utils.db.DString;
import org.jallerex.utils.db.DTreeMap;
import org.jallerex.utils.db.DTreeMapEntry;

/**
 * One dictionary of the database: its keys in sorted order, each with a map from translation to
 * extended translation.
 */
public class DictionaryMap {
	private DTreeMap<DString, DTreeMap<DString, DString>> map;
	private ArrayList<DString> keys;

	DictionaryMap(DTreeMap<DString, DTreeMap<DString, DString>> map) {
		this.map = map;
	}

	public int size() {
		return map.size();
	}

	/**
	 * The keys are read once, so a position finds its key without walking the tree.
	 */
	synchronized ArrayList<DString> getKeys() {
		if (keys == null) {
			keys = new ArrayList<DString>(map.keySet());
		}
		return keys;
	}

	DTreeMapEntry<DString, DTreeMap<DString, DString>> getEntry(int index) {
		return map.getEntry(getKeys().get(index));
	}

	DTreeMap<DString, DString> getTranslations(String key) {
		return map.get(new DString(key));
	}

	/**
	 * The position of the first key that is not less than the given text; size() if there is none.
	 */
	int getTailIndex(String key) {
		int index = Collections.binarySearch(getKeys(), new DString(key));
		return index >= 0 ? index : -index - 1;
	}
}
