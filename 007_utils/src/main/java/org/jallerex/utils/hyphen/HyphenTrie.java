/*
 * Stores strings in a character-keyed tree whose edges are the characters the subclass does not
 * ignore, and each node keeps the full original string that ends there. Subclasses choose which
 * characters are ignored and create child nodes of their own type, so a lookup walks letters only.
 */
package org.jallerex.utils.hyphen;

import java.util.Hashtable;

public abstract class HyphenTrie<T extends HyphenTrie> {

    private String pattern;

    private Hashtable<Character, T> followUps;

    public String getPattern() {
        return pattern;
    }

    @SuppressWarnings("unchecked")
    public T getFollowUp(char edge) {
        return followUps == null ? null : followUps.get(edge);
    }

    /**
     * Skips ignored characters from depth, then stores value here if none remain, or else descends
     * on the next character and creates the child on demand. Values that differ only in ignored
     * characters share a node, so adding "a1b" and then "ab1" to a digit-ignoring trie throws.
     */
    public void addValue(String value, int depth) {
        int i;
        for (i = depth; i < value.length() && ignore(value.charAt(i)); i++) {
        }
        if (i == value.length()) {
            if (pattern != null) {
                throw new RuntimeException("multiple pattern " + value);
            }
            pattern = value;
        } else {
            char ch = value.charAt(i);
            if (followUps == null) {
                followUps = new Hashtable<Character, T>();
            }
            T next = followUps.get(ch);
            if (next == null) {
                next = createNew();
                followUps.put(ch, next);
            }
            next.addValue(value, i + 1);
        }
    }

    protected abstract boolean ignore(char ch);

    protected abstract T createNew();

}
