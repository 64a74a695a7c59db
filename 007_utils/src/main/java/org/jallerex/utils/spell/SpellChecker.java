package org.jallerex.utils.spell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;

import org.jallerex.utils.db.DString;
import org.jallerex.utils.db.DTreeMap;
import org.jallerex.utils.db.DbMgr;
import org.jallerex.utils.db.DbMgrInfo;
import org.jallerex.utils.db.DbMgrObjectLoader;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.text.CaseType;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

/**
 * Spell checking against a word list with affix flags per locale. A locale's words come from
 * DIR/&lt;locale&gt;.words.xml (the format DatabaseFile.save writes) and are imported on first use
 * into one object database, which also keeps the words the user adds. Its affix rules come from
 * DIR/&lt;locale&gt;.rules.xml (InflectionDatabase.save). A locale without a word list uses its
 * parent locale's; with none at all, every word counts as correct.
 */
public class SpellChecker {

	public static final String DIR = System.getProperty("user.home") + "/jallerex/spell";

	private static DbMgr db;
	private static HashMap<Locale, InflectionDatabase> rules = new HashMap<Locale, InflectionDatabase>();

	public static synchronized DbMgr getDb() {
		if (db == null) {
			db = new DbMgr(new File(DIR, ".database"), SpellChecker.class.getName(), new DbMgrInfo() {
				public DbMgrObjectLoader[] getLoaders() {
					return ArrayUtils.concatenate(DbMgr.COMMON_LOADERS,
							new DbMgrObjectLoader[] { new PersistentEntry.Load() });
				}

				public void initialize(DbMgr db) {
					// The first object created is the root: locale name -> word map.
					DTreeMap.createNew(db);
				}

				public void finalize(DbMgr db) {
				}
			}, true);
		}
		return db;
	}

	private static DTreeMap<DString, DTreeMap<DString, PersistentEntry>> getRoot() {
		return (DTreeMap<DString, DTreeMap<DString, PersistentEntry>>) getDb().getRoot();
	}

	private static File getFile(Locale locale, String kind) {
		return new File(DIR, locale + "." + kind + ".xml");
	}

	/**
	 * The word map, keyed by word, of the nearest locale that has a word list; null if none has.
	 */
	public static synchronized DTreeMap<DString, PersistentEntry> getMap(Locale locale) {
		for (Locale l = locale; l != null; l = StringUtils.getParentLocale(l)) {
			File file = getFile(l, "words");
			if (file.isFile()) {
				DString key = new DString(l.toString());
				DTreeMap<DString, PersistentEntry> map = getRoot().get(key);
				if (map == null) {
					map = importWords(file);
					getRoot().put(DString.createNew(getDb(), key.getValue()), map);
				}
				return map;
			}
		}
		return null;
	}

	private static DTreeMap<DString, PersistentEntry> importWords(File file) {
		final DTreeMap<DString, PersistentEntry> map = DTreeMap.createNew(getDb());
		try {
			RecursiveDescentSaxHandler.parse(file, new ElementHandlerAdapter() {
				public IElementHandler startChildElement(String tagName, Attributes attributes) {
					return new ElementHandlerAdapter() {
						public IElementHandler startChildElement(String tagName, Attributes attributes) {
							PersistentEntry entry = new PersistentEntry(attributes.getValue("value"), attributes.getValue("flags"), false);
							map.put(entry.getValuePersistent(), entry);
							return NOP;
						}
					};
				}
			});
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}
		return map;
	}

	/**
	 * The affix rules of the nearest locale that has them; empty if none has.
	 */
	public static synchronized InflectionDatabase getRules(Locale locale) {
		InflectionDatabase result = rules.get(locale);
		if (result == null) {
			result = new InflectionDatabase();
			for (Locale l = locale; l != null; l = StringUtils.getParentLocale(l)) {
				if (getFile(l, "rules").isFile()) {
					try {
						result = InflectionDatabase.loadXml(getFile(l, "rules"));
					} catch (IOException e) {
						throw Exceptions.wrap(e);
					}
					break;
				}
			}
			rules.put(locale, result);
		}
		return result;
	}

	/**
	 * A word is correct when the list holds it, or holds a base form whose flags allow one of the
	 * affix rules that derive the word. A capitalized word may also be a lower case one, and an
	 * upper case word a lower case or capitalized one.
	 */
	public static boolean isCorrect(String word, Locale locale) {
		DTreeMap<DString, PersistentEntry> map = getMap(locale);
		if (map == null) {
			return true;
		}
		InflectionDatabase rules = getRules(locale);
		CaseType type = CaseType.getCaseType(word);
		String[] forms = type == CaseType.uppercase
				? new String[] { word, word.toLowerCase(locale), CaseType.sentenceCase.apply(word) }
				: type == CaseType.sentenceCase ? new String[] { word, word.toLowerCase(locale) } : new String[] { word };
		for (String form : forms) {
			if (isListed(form, map, rules)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isListed(String word, DTreeMap<DString, PersistentEntry> map, InflectionDatabase rules) {
		if (map.get(new DString(word)) != null) {
			return true;
		}
		for (InflectionRuleSet set : CollectionUtils.concatenatedCollectionIterable(rules.prefixRules(), rules.suffixRules())) {
			for (InflectionRule rule : set) {
				String base = rule.getBaseForm(word);
				PersistentEntry entry = base != null ? map.get(new DString(base)) : null;
				if (entry != null && entry.flagSet().contains(set.getFlag())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the words the user added, one "word/flags" line each (the word list format that
	 * DatabaseFile reads), to DIR/&lt;locale&gt;.user.txt per locale.
	 */
	public static synchronized void exportUserDictionary() {
		if (!new File(DIR, ".database").isFile()) {
			return;
		}
		DTreeMap<DString, DTreeMap<DString, PersistentEntry>> root = getRoot();
		for (DString locale : root.keySet()) {
			File file = new File(DIR, locale.getValue() + ".user.txt");
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StringUtils.UTF8));
				for (PersistentEntry entry : root.get(locale).values()) {
					if (entry.isUser()) {
						writer.println(entry);
					}
				}
			} catch (IOException e) {
				throw Exceptions.wrap(e);
			} finally {
				if (writer != null) writer.close();
			}
			LoggerUtils.info(SpellChecker.class, "User dictionary exported to " + file);
		}
	}
}
