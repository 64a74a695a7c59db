/*
 * Read-only List view of a String's characters by index, used as test input for
 * LongestCommonSubsequence; RandomAccess marks get as fast indexed access.
 */
package org.jallerex.utils.algorithms;

import java.util.AbstractList;
import java.util.RandomAccess;

public class StringWrapper extends AbstractList<Character> implements RandomAccess {

    private String data;


    public StringWrapper(String data) {
        this.data = data;
    }


    @Override
    public Character get(int index) {
        return data.charAt(index);
    }


    @Override
    public int size() {
        return data.length();
    }

    
}
