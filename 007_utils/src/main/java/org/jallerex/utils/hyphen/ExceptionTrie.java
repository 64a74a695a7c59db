/*
 * Trie of hyphenation exceptions, keyed by letters with the '-' break marks skipped.
 */
package org.jallerex.utils.hyphen;

public class ExceptionTrie extends HyphenTrie<ExceptionTrie> {

    @Override
    protected boolean ignore(char ch) {
        return ch == '-';
    }

    @Override
    protected ExceptionTrie createNew() {
        return new ExceptionTrie();
    }

}
