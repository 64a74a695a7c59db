/*
 * Lists the four parts of speech, whose ordinals index the Lemmatizer tables and whose names the
 * dictionary's speech attribute must match; each gives a short label and the tag code that
 * normalizeTag writes.
 */
package org.jallerex.utils.lemmatizer;

public enum PartOfSpeech {
	noun {
		public String getNlpCode() {
			return "NN";
		}
	},
	verb {
		public String getNlpCode() {
			return "VV";
		}
	},
	adjective {
		@Override
		public String toStringShort() {
			return "adj";
		}
		
		@Override
		public String getNlpCode() {
			return "JJ";
		}
	},
	adverb {
		public String toStringShort() {
			return "adv";
		}
		
		@Override
		public String getNlpCode() {
			return "RB";
		}
	}, 
	;
	
	public String toStringShort() {
		return toString();
	}
	
	
	public String getNlpCode() {
		return toString();
	}
	
	
}
