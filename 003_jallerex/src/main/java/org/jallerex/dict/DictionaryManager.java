package org.jallerex.dict;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jallerex.utils.db.DString;
import org.jallerex.utils.db.DTreeMap;
import org.jallerex.utils.db.DTreeMapEntry;
import org.jallerex.utils.db.DbMgr;
import org.jallerex.utils.db.DbMgrInfo;
import org.jallerex.utils.db.DbMgrObjectLoader;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.ResourceManager;

/**
 * The installed dictionaries, kept in an object database. A new database is built from the word
 * lists in dictionaries.txt: a "[en-de]" line starts a language pair, and each following line holds
 * a word, its translation and optionally the extended translation, separated by tabs. Every pair is
 * installed together with its inverse.
 */
public class DictionaryManager {
	private static DictionaryManager instance;

	private LinkedHashMap<DictionarySpec, DictionaryMap> maps = new LinkedHashMap<DictionarySpec, DictionaryMap>();

	public static synchronized DictionaryManager getInstance() {
		if (instance == null) {
			instance = new DictionaryManager();
		}
		return instance;
	}

	@SuppressWarnings("unchecked")
	private DictionaryManager() {
		DbMgr db = new DbMgr(getDbFile(), getClass().getName(), new DbMgrInfo() {
			public DbMgrObjectLoader[] getLoaders() {
				return DbMgr.COMMON_LOADERS;
			}

			public void initialize(DbMgr db) {
				build(db);
			}

			public void finalize(DbMgr db) {
			}
		}, false);
		DTreeMap<DString, DTreeMap<DString, DTreeMap<DString, DString>>> root = (DTreeMap<DString, DTreeMap<DString, DTreeMap<DString, DString>>>) db.getRoot();
		for (DString name : root.keySet()) {
			maps.put(DictionarySpec.fromString(name.getValue()), new DictionaryMap(root.get(name)));
		}
	}

	/**
	 * The system property "org.jallerex.dict.DictionaryManager.path" overrides the default under the
	 * user home.
	 */
	public static File getDbFile() {
		String customPath = System.getProperty(DictionaryManager.class.getName() + ".path");
		return new File(customPath != null ? customPath : IOUtils.getUserHome() + "/jallerex/dict/.database");
	}

	private static void build(DbMgr db) {
		// The root map must be the first object of the database.
		DTreeMap<DString, DTreeMap<DString, DTreeMap<DString, DString>>> root = DTreeMap.createNew(db);
		DictionarySpec spec = null;
		for (String line : ResourceManager.loadTextFile("dictionaries.txt", DictionaryManager.class).split("\r?\n")) {
			String[] fields = line.split("\t");
			if (line.startsWith("[")) {
				spec = DictionarySpec.fromString(line.substring(1, line.indexOf(']')));
			} else if (fields.length >= 2) {
				add(db, root, spec, fields[0], fields[1], fields.length > 2 ? fields[2] : fields[1]);
				add(db, root, spec.createInverse(), fields[1], fields[0], fields[0]);
			}
		}
	}

	private static void add(DbMgr db, DTreeMap<DString, DTreeMap<DString, DTreeMap<DString, DString>>> root, DictionarySpec spec,
			String key, String translation, String extTranslation) {
		DTreeMap<DString, DTreeMap<DString, DString>> dictionary = root.get(new DString(spec.toString()));
		if (dictionary == null) {
			root.put(DString.createNew(db, spec.toString()), dictionary = DTreeMap.createNew(db));
		}
		DTreeMap<DString, DString> translations = dictionary.get(new DString(key));
		if (translations == null) {
			dictionary.put(DString.createNew(db, key), translations = DTreeMap.createNew(db));
		}
		translations.put(DString.createNew(db, translation), DString.createNew(db, extTranslation));
	}

	public Iterable<DictionarySpec> getInstalledDictionaries() {
		return maps.keySet();
	}

	public DictionaryMap getMap(DictionarySpec spec) {
		return maps.get(spec);
	}

	/**
	 * The translations of the word as it is written. An empty set when the word or the dictionary is
	 * missing.
	 */
	public Set<IDictionaryEntry> translate(DictionarySpec spec, String word) {
		Set<IDictionaryEntry> set = new LinkedHashSet<IDictionaryEntry>();
		DictionaryMap map = maps.get(spec);
		DTreeMap<DString, DString> translations = map != null ? map.getTranslations(word) : null;
		if (translations != null) {
			int index = map.getTailIndex(word);
			for (DString translation : translations.keySet()) {
				set.add(new Entry(word, translation.getValue(), translations.get(translation).getValue(), index));
			}
		}
		return set;
	}

	/**
	 * The first key that is not less than the text, so a typed prefix finds the first word starting
	 * with it. Null when there is none.
	 */
	public String getTailKey(DictionarySpec spec, String text) {
		DictionaryMap map = maps.get(spec);
		int index = map != null ? map.getTailIndex(text) : 0;
		return map != null && index < map.size() ? map.getKeys().get(index).getValue() : null;
	}

	public DString[] getKeyRange(DictionarySpec spec, IntRange range) {
		return maps.get(spec).getKeys().subList(range.getFrom(), range.getTo()).toArray(new DString[0]);
	}

	public int getDictionarySize(DictionarySpec spec) {
		return maps.get(spec).size();
	}

	public static DTreeMapEntry<DString, DTreeMap<DString, DString>> getEntry(DictionaryMap map, int index) {
		return map.getEntry(index);
	}

	private static class Entry implements IDictionaryEntry {
		private String key, translation, extTranslation;
		private int index;

		public Entry(String key, String translation, String extTranslation, int index) {
			this.key = key;
			this.translation = translation;
			this.extTranslation = extTranslation;
			this.index = index;
		}

		public String getKey() {
			return key;
		}

		public String getTranslation() {
			return translation;
		}

		public String getExtTranslation() {
			return extTranslation;
		}

		public int getIndex() {
			return index;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof Entry && key.equals(((Entry) obj).key) && translation.equals(((Entry) obj).translation);
		}

		@Override
		public int hashCode() {
			return key.hashCode() * 31 + translation.hashCode();
		}
	}
}
