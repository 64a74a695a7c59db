/*
 * Pairs a word with a part-of-speech tag, parsed from word/TAG text with the tag uppercased. The
 * predicates classify the token by tag prefix, getSpeech maps the tag onto PartOfSpeech for
 * Lemmatizer, and getCode or toPlainText turn tokens back into text.
 */
package org.jallerex.utils.lemmatizer;

import java.util.Locale;

import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringUtils;

public class TaggedToken {
	private String token;
	private String tag;
	
	
	
	@Override
	public String toString() {
		return token;
	}
	
	
	public TaggedToken(String token, String tag) {
		this.token = token;
		this.tag = tag;
	}
	
	
	public TaggedToken(String spec) {
		this.token = StringUtils.getBefore(spec, "/");
		// Uppercasing lets prefix tests such as NN match tags written in lower case.
		tag = StringUtils.getAfter(spec, "/").toUpperCase();
	}
	

	public boolean isPunct() {
		// A token containing any character that is not a letter or digit, such as a hyphen, counts
		// as punctuation; the tag must be non-empty because its first character is read.
		return isPunct(token) || !Character.isLetter(tag.charAt(0)) || tag.equals("SYM");
	}
	
	private boolean isPunct(String token) {
		for (int i = 0; i < token.length(); i++) if (!Character.isLetterOrDigit(token.charAt(i))) return true;
		return false;
	}
	
	
	public boolean isAuxiliary() {
		return 
				tag.startsWith("DT") ||
				tag.startsWith("IN") ||
				tag.startsWith("MD") ||
				tag.startsWith("CC") ||
				tag.startsWith("RP") ||
				tag.startsWith("PDT") ||
				tag.startsWith("PRP")
				;
		
	}

	
	public PartOfSpeech getSpeech() {
		// Tests by prefix, so NNS and NNP map to noun, VBD to verb and JJR to adjective; other
		// tags give null.
		if (tag.startsWith("NN") || tag.startsWith("NP")) return PartOfSpeech.noun;
		if (tag.startsWith("VV") || tag.startsWith("VB")) return PartOfSpeech.verb;
		if (tag.startsWith("JJ")) return PartOfSpeech.adjective;
		if (tag.startsWith("RB")) return PartOfSpeech.adverb;
		return null;
	}
	
	
	
	public TaggedToken normalizeTag() {
		PartOfSpeech speech = getSpeech();
		// Replaces the tag in place, so VBD becomes VV and DT becomes ??. Because the tag feeds
		// equals and hashCode, normalize a token before putting it in a hash-based collection.
		tag = speech != null ? speech.getNlpCode() : "??";
		return this;
	}
	
	
	
	public boolean isNounOrVerb() {
		return tag.startsWith("NN") || tag.startsWith("NP") || tag.startsWith("VV") || tag.startsWith("VB");
	}
	
	
	
	
	
	public String getToken() {
		return token;
	}
	
	
	public String getTag() {
		return tag;
	}

	
	public String getCode() {
		// Lowercases the token but keeps the tag, so Cats/NNS gives cats/NNS.
		return token.toLowerCase() + "/" + tag;
	}
	
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TaggedToken)) return false;
		TaggedToken peer = (TaggedToken)obj;
		return token.equals(peer.token) && tag.equals(peer.tag);
	}
	
	@Override
	public int hashCode() {
		// Multiplying the tag hash by 31 keeps a token-tag pair from hashing the same as its swap.
		return token.hashCode() ^ 31 * tag.hashCode();
	}
	
	
	
	public static final CollectionUtils.Transformer<TaggedToken, String> CODE_TRANSFORMER = new CollectionUtils.Transformer<TaggedToken, String>() {
		@Override
		public String transform(TaggedToken value) {
			return value.getCode();
		}
	};
	
	
	
	public static TaggedToken[] parsePhrase(String spec) {
		String[] tokens = spec.split(" ");
		TaggedToken[] array = new TaggedToken[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			array[i] = new TaggedToken(tokens[i]);
		}
		return array;
	}
	
	
	
	public static String toPlainText(TaggedToken... tokens) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < tokens.length; i++) {
			if (i > 0) b.append(' ');
			b.append(tokens[i].getToken());
		}
		return b.toString();
	}
	
	
	public boolean isEquivalentTag(TaggedToken token) {
		// Compares only the first tag letter, so NN, NNS and NP count as equivalent; an empty tag
		// is never equivalent.
		return 
				tag.length() >= 1 && token.tag.length() >= 1 &&
				tag.charAt(0) == token.tag.charAt(0);
	}
	
	
	
	public boolean isStop() {
		// Always uses the English lemmatizer's stop list, whatever language the token is in.
		return Lemmatizer.getLemmatizer(Locale.ENGLISH).isStopWord(token);
	}
	
	
	
	
}
