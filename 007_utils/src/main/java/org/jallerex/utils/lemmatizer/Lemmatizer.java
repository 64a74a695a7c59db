/*
 * Finds base forms and inflected forms of words and space-separated phrases for one locale. It
 * uses per-part-of-speech suffix rules, irregular exceptions, forbidden rule outputs and a stop
 * list, all read from a zipped XML file. getLemmatizer loads and caches one instance per locale,
 * falling back to the parent locale when no file exists. Each word yields a candidate set that
 * starts with the word itself, and the phrase methods combine the per-word sets as a cartesian
 * product.
 */
package org.jallerex.utils.lemmatizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.utils.db.DString;
import org.jallerex.utils.db.DTreeMap;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.spell.PersistentEntry;
import org.jallerex.utils.spell.SpellChecker;
import org.jallerex.utils.text.CaseType;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Lemmatizer {

	private Locale locale;
	/**
	 * Soft references let the garbage collector drop a loaded instance under memory pressure;
	 * getLemmatizer then reloads it from disk.
	 */
	private static HashMap<Locale, SoftReference<Lemmatizer>> cache = new HashMap<Locale, SoftReference<Lemmatizer>>();
	
	
	/**
	 * True when reading user.home is denied, false once a probe succeeds, null until the first
	 * probe.
	 */
	private static Boolean accessRestriction;
	
	
	
	/**
	 * Indexed by PartOfSpeech ordinal; rules are tried in file order, so their outputs join the
	 * candidate set in that order.
	 */
	private ArrayList<InflectionRule>[] inflectionRules;	// Regular inflection rules
	
	/**
	 * Keyed by the inflected form as written in the file, and a repeated key keeps the last
	 * exception read. Lookups lowercase the word first, so only lower-case keys can match.
	 */
	private Hashtable<String, Exception>[] exceptions;		// Exceptions, inflected-base forms
	/**
	 * Keyed by base form and looked up with the word unchanged; a base with several irregular
	 * forms keeps only the last one read.
	 */
	private Hashtable<String, Exception>[] inverseExceptions;		// Exceptions, base-inflected forms
	
	/**
	 * Maps a base form to inflected forms that rules must not produce or accept for it; one table
	 * serves every part of speech.
	 */
	private Hashtable<String, HashSet<String>> antiExceptions = new Hashtable<String, HashSet<String>>();		// Anti-exceptions, forbidden inflected forms
	
	/**
	 * If user.home cannot be read, getUserHome returns an empty string and this becomes the
	 * absolute path /jallerex/lemmatizer.
	 */
	public static final String DIR = getUserHome() + "/jallerex/lemmatizer";
	
	
	
	
	
	public Lemmatizer(Locale locale) {
		this.locale = locale;
		// One slot per PartOfSpeech constant, so a new constant needs no change here; the loop
		// fills every slot with an empty table.
		inflectionRules = new ArrayList[PartOfSpeech.values().length];
		exceptions = new Hashtable[PartOfSpeech.values().length];
		inverseExceptions = new Hashtable[PartOfSpeech.values().length];
		for (PartOfSpeech speech : PartOfSpeech.values()) {
			inflectionRules[speech.ordinal()] = new ArrayList<InflectionRule>();
			exceptions[speech.ordinal()] = new Hashtable<String, Exception>();
			inverseExceptions[speech.ordinal()] = new Hashtable<String, Exception>();
		}
	}


	/**
	 * Returns the table's live values view rather than a copy.
	 */
	public Iterable<Exception> getExceptions(PartOfSpeech speech) {
		return exceptions[speech.ordinal()].values();
	}
	
	
	
	public Locale getLocale() {
		return locale;
	}
	
	
	
	
	/**
	 * Returns null for a null locale or when user.home is unreadable. A cache miss or a cleared
	 * reference triggers a load, and any load failure surfaces as RuntimeException. An instance
	 * found through parent-locale fallback is also cached under the requested locale. A null
	 * result is stored too, but it is retried on the next call because its reference yields null.
	 */
	public static synchronized Lemmatizer getLemmatizer(Locale locale) {
		if (locale == null || hasAccessRestriction()) return null;
		Lemmatizer l = null;
		SoftReference<Lemmatizer> ref = cache.get(locale);
		if (ref != null) l = ref.get();
		if (l == null) {
			try {
				l = getLemmatizerImpl(locale);
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
			
			cache.put(locale, new SoftReference<Lemmatizer>(l));
		}
		
		
		return l;
		
		
	}

	
	/**
	 * Used only to build DIR; on a security denial it records the restriction and yields an empty
	 * string.
	 */
	private static String getUserHome() {
		try {
			return System.getProperty("user.home");
		} catch (java.security.AccessControlException e) {
			accessRestriction = true;
			return "";
		}
		
	}
	
	
	/**
	 * Probes user.home on every call and stores the outcome, so the answer follows the current
	 * security settings.
	 */
	private static boolean hasAccessRestriction() {
		if (accessRestriction == null) {
		}
		try {
			System.getProperty("user.home");
			accessRestriction = false;
		} catch (java.security.AccessControlException e) {
			accessRestriction = true;
		}
		
		return accessRestriction;
	}
	
	
	
	/**
	 * Recursive-descent handler for lemmatizer, then rules, exceptions, antiExceptions or
	 * stopList, then rule, exception, antiException or word. As an inner class it writes into the
	 * enclosing instance's tables, and any other tag at any level raises the error built by
	 * unexpectedTag.
	 */
	private class Handler extends ElementHandlerAdapter {
		@Override
		public IElementHandler startChildElement(String tagName,
				Attributes attributes) {
			if ("lemmatizer".equals(tagName)) {
				return new ElementHandlerAdapter() {
					@Override
					public IElementHandler startChildElement(String tagName,
							Attributes attributes) {
						if ("rules".equals(tagName)) {
							// The speech attribute must be an exact PartOfSpeech constant name
							// such as noun; otherwise valueOf throws and the load fails.
							final PartOfSpeech speech = PartOfSpeech.valueOf(
									attributes.getValue("speech"));

							return new ElementHandlerAdapter() {
								@Override
								public IElementHandler startChildElement(
										String tagName, Attributes attributes) {
									if ("rule".equals(tagName)) {
										inflectionRules[speech.ordinal()].add(new InflectionRule(attributes, false));
										return NOP;
									} else throw unexpectedTag(tagName);
									
								}

							};
						}
						
						if ("exceptions".equals(tagName)) {
							final PartOfSpeech speech = PartOfSpeech.valueOf(
									attributes.getValue("speech"));

							return new ElementHandlerAdapter() {
								@Override
								public IElementHandler startChildElement(
										String tagName, Attributes attributes) {
									if ("exception".equals(tagName)) {
										String base = attributes.getValue("base");
										String inflected = attributes.getValue("inflected");
										// Each exception goes into both tables, so getBaseForms
										// and getInflectedForms see the same pairs.
										Exception exception = new Exception(base, inflected);
										exceptions[speech.ordinal()].put(exception.getInflected(), exception);
										inverseExceptions[speech.ordinal()].put(exception.getBase(), exception);
										return NOP;
									} else {
										throw unexpectedTag(tagName);
									}
									
								}
							};
						}
						
						
						if ("antiExceptions".equals(tagName)) {
							return new ElementHandlerAdapter() {
								@Override
								public IElementHandler startChildElement(
										String tagName, Attributes attributes) {
									if ("antiException".equals(tagName)) {
										String base = attributes.getValue("base");
										String inflected = attributes.getValue("inflected");
										// Several forbidden forms can accumulate under one base.
										CollectionUtils.addToHashSetMap(antiExceptions, base, inflected);
										return NOP;
									} else {
										throw unexpectedTag(tagName);
									}
									
								}
							};
						}
						
						
						
						if ("stopList".equals(tagName)) {
							return new ElementHandlerAdapter() {
								@Override
								public IElementHandler startChildElement(
										String tagName, Attributes attributes) {
									if ("word".equals(tagName)) {
										// Stored as written, but isStopWord lowercases its
										// argument first, so entries with capitals never match.
										stopList.add(attributes.getValue("value"));
										return NOP;
									} else {
										throw unexpectedTag(tagName);
									}
									
								}
							};
						}
						
						else throw unexpectedTag(tagName);
					}
				};
				
			} else throw unexpectedTag(tagName);
		}
	}
	private static Lemmatizer getLemmatizerImpl(Locale locale) throws IOException, ParserConfigurationException, SAXException {
		// For example, Locale en_US reads DIR/en_US.zip. A missing file delegates to the parent
		// locale through getLemmatizer, which works on the same thread because the class lock is
		// reentrant.
		String fileName = DIR + "/" + locale.toString() + ".zip";
		if (!new File(fileName).isFile()) return getLemmatizer(StringUtils.getParentLocale(locale));
		
		ZipInputStream s = null; 
		Lemmatizer l = new Lemmatizer(locale);
		try {
			s = new ZipInputStream(new FileInputStream(fileName));
			// Only the first zip entry is parsed as the dictionary XML.
			s.getNextEntry();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities from the dictionary file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			// l.new binds the handler to this fresh instance, so parsing fills its tables before
			// it is returned and cached.
			parser.parse(new InputSource(s), new RecursiveDescentSaxHandler(l.new Handler()));
		
		
		} finally {
			if (s != null) s.close();
		}
		return l;
	}
	
	
	
	public String[] getBaseForms(String inflected) {
		return getBaseForms(inflected, PartOfSpeech.values());
	}
	
	
	
	/**
	 * Splits on single spaces, builds a candidate set per word and joins every combination back
	 * with spaces. With only a noun rule that strips a final s, big cats gives the sets {big} and
	 * {cats, cat}, hence big cats and big cat.
	 */
	public String[] getBaseForms(String inflected, PartOfSpeech... allowedSpeeches) {
		String[] tokens = inflected.split(" ");
		Iterable<String>[] tokensBases = new Iterable[tokens.length];
		for (int i = 0; i < tokens.length; i++) tokensBases[i] = getBaseFormsSingleWord(tokens[i], allowedSpeeches);
		return (CollectionUtils.createList(CollectionUtils.cartesianProductIterable(new CollectionUtils.Transformer<String[], String>() {
			@Override
			public String transform(String[] value) {
				return StringUtils.join(value, " ");
			}
		}, String.class, tokensBases))).toArray(new String[0]);
		
	}
	
	
	public String[] getBaseFormsNlp(String inflected) {
		
		// Each part is word/TAG. The tag picks the single part of speech to try, a tag with no
		// part of speech keeps the word unchanged, and every candidate gets /TAG appended back.
		String[] parts = inflected.split(" ");
		Iterable<String>[] tokensBases = new Iterable[parts.length];
		int index = 0;
		for (String part : parts) {
			final TaggedToken tagged = new TaggedToken(part);
			Iterable<String> bases;
			PartOfSpeech speech = tagged.getSpeech();
			// For clusters/NN the noun rules might give clusters and cluster, which then become
			// clusters/NN and cluster/NN.
			bases = speech != null ? getBaseFormsSingleWord(tagged.getToken(), speech) : Collections.singleton(tagged.getToken());
			tokensBases[index++] = CollectionUtils.transform(bases, new CollectionUtils.Transformer<String, String>() {
				@Override
				public String transform(String value) {
					return value + "/" + tagged.getTag();

				}
			});
			
		}
		
		// Prints each word's candidates, joined by underscores, to standard output before
		// combining them.
		for (Iterable<String> s : tokensBases) System.out.println(StringUtils.join(s, "_"));

		return (CollectionUtils.createList(CollectionUtils.cartesianProductIterable(new CollectionUtils.Transformer<String[], String>() {
			@Override
			public String transform(String[] value) {
				return (StringUtils.join(value, " "));
			}
		}, String.class, tokensBases))).toArray(new String[0]);
		
	}
	
	
	
	
	public static void main(String[] args) {
		
		Lemmatizer l = Lemmatizer.getLemmatizer(Locale.ENGLISH);
		System.out.println(StringUtils.join(l.getBaseFormsNlp("later/JJ the/DT clusters/NN"), ";"));
		
	}

	
	
	
	
	private Iterable<String> getBaseFormsSingleWord(String inflected, PartOfSpeech... allowedSpeeches) {
		// The word itself is always the first candidate; duplicates collapse while first-seen
		// order is kept.
		LinkedHashSet<String> list = new LinkedHashSet<String>();
		list.add(inflected);
		
		// The input's case pattern is reapplied to every base found, so bases follow the input's
		// capitalisation style.
		CaseType caseType = CaseType.getCaseType(inflected);

		
		for (int i = 0; i < allowedSpeeches.length; i++) {
			Hashtable<String, Exception> exceptions = this.exceptions[allowedSpeeches[i].ordinal()]; 
			
			Exception exception;
			
			// An irregular exception for this part of speech replaces all of its rules, and the
			// table is searched with the lowercased word.
			if (exceptions != null && (exception = exceptions.get(inflected.toLowerCase())) != null) {
				list.add(caseType.apply(exception.getBase()));
			} else {

				ArrayList<InflectionRule> rules = inflectionRules[allowedSpeeches[i].ordinal()];
				if (rules != null) {
					for (InflectionRule rule : rules) 
						if (rule.matches(inflected)) {
							String base = rule.getBaseForm(inflected);
							// Anti-exceptions compare the raw rule output and the word as given,
							// both case-sensitively, before case is reapplied.
							HashSet<String> forbiddenInflected = antiExceptions.get(base);
							if (forbiddenInflected != null && forbiddenInflected.contains(inflected)) continue; 
							list.add(caseType.apply(base));
						}
				}
				
			}
		}
		return list;
	}
	

	
	
	public String[] getInflectedForms(String base) {
		return getInflectedForms(base, PartOfSpeech.values());
	}
	
	
	
	public String[] getInflectedForms(String base, PartOfSpeech... allowedSpeeches) {
		
		
		String[] tokens = base.split(" ");
		Iterable<String>[] tokensInflected = new Iterable[tokens.length];
		for (int i = 0; i < tokens.length; i++) tokensInflected[i] = getInflectedFormsSingleWord(tokens[i], allowedSpeeches);
		return (CollectionUtils.createList(CollectionUtils.cartesianProductIterable(new CollectionUtils.Transformer<String[], String>() {
			@Override
			public String transform(String[] value) {
				return StringUtils.join(value, " ");
			}
		}, String.class, tokensInflected))).toArray(new String[0]);

	}
	
	
	private Iterable<String> getInflectedFormsSingleWord(String base, PartOfSpeech... allowedSpeeches) {
		LinkedHashSet<String> list = new LinkedHashSet<String>();
		list.add(base);
		
		// Stop words produce only themselves.
		if (!isStopWord(base)) for (int i = 0; i < allowedSpeeches.length; i++) {
			Hashtable<String, Exception> exceptions = this.inverseExceptions[allowedSpeeches[i].ordinal()]; 
			if (exceptions != null) {
				// Unlike the base direction, an irregular form here does not suppress the rules,
				// and anti-exceptions filter only rule outputs.
				Exception exception = exceptions.get(base);
				if (exception != null) list.add(exception.getInflected());
			}
			ArrayList<InflectionRule> rules = inflectionRules[allowedSpeeches[i].ordinal()];
			if (rules != null) {
				HashSet<String> forbiddenInflected = antiExceptions.get(base);
				for (InflectionRule rule : rules) {
					String inflected = rule.getInflectedForm(base);
					if (inflected != null && (forbiddenInflected == null || !forbiddenInflected.contains(inflected))) list.add(inflected);
				}
			}
			
		}
		return list;
	}
	
	
	
	/**
	 * Filled from the dictionary's stopList; isStopWord also consults UserStopList for this
	 * instance's locale.
	 */
	private HashSet<String> stopList = new HashSet<String>(); 
	
	public boolean isStopWord(String word) {
		if (stopList.contains(word.toLowerCase())) return true;
		return UserStopList.getInstance().isStopWord(word, locale);
	}

	
	
	
	/**
	 * Prints English spell-checker entries that carry flag S and whose stored value ends with E.
	 */
	private static void findSpellingRule() {
		DTreeMap<DString, PersistentEntry> map = SpellChecker.getMap(Locale.ENGLISH);
		for (PersistentEntry e : map.values()) {
			if (e.flagSet().contains('S') && e.getValue().endsWith("E")) {
				System.out.println(e);
			}
		}
	}

	
	
	/**
	 * True when the words are equal or one appears among the other's inflected forms for the given
	 * part of speech.
	 */
	public boolean isEquivalent(String word1, String word2, PartOfSpeech speech) {
		return word1.equals(word2) || isBaseOf(word1, word2, speech) || isBaseOf(word2, word1, speech);
	}

	
	private boolean isBaseOf(String word1, String word2, PartOfSpeech speech) {
		
		String[] inf = getInflectedForms(word1, speech);
		return (ArrayUtils.contains(word2, inf));
		
	}
	
	
}
