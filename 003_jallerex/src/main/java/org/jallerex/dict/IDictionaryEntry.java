package org.jallerex.dict;

/**
 * One translation of a dictionary key.
 */
public interface IDictionaryEntry {
	String getKey();

	/**
	 * The translated word, itself a key of the inverse dictionary.
	 */
	String getTranslation();

	/**
	 * The translation as shown to the reader, with its notes.
	 */
	String getExtTranslation();

	/**
	 * The position of the key in the dictionary's sorted key list.
	 */
	int getIndex();
}
