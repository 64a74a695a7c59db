/*
 * Trie of hyphenation patterns, keyed by letters with the digit weights skipped.
 */
package org.jallerex.utils.hyphen;

public class PatternTrie extends HyphenTrie<PatternTrie> {

    @Override
    protected boolean ignore(char ch) {
        return Character.isDigit(ch);
    }

    @Override
    protected PatternTrie createNew() {
        return new PatternTrie();
    }

}
