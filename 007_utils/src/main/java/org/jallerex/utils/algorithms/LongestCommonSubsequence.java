/*
 * Finds a longest common subsequence of two lists under a comparator. run strips the common prefix
 * and suffix, fills a dynamic-programming table over the remaining middles, and walks its
 * direction marks from the top-left to collect matches and their positions in both lists. Results
 * are read afterwards through getSequence, getSequenceSize and the two index getters.
 * removeOrphans, called after run, drops matches isolated in both lists and changes all four
 * results. The result lists are only ever appended to, so results accumulate if one instance runs
 * twice.
 */
package org.jallerex.utils.algorithms;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jallerex.utils.lang.ArrayUtils;

/**
 * Longest common subsequence of two lists.
 */
public class LongestCommonSubsequence<T> {

    /**
     * The cell for (ai, bi) holds the length of the longest common subsequence of the middle
     * suffixes a[ai..] and b[bi..]. Both tables are flat arrays of sa*sb cells indexed sa*bi + ai
     * and are released after run.
     */
    private int[] longests;
    private byte[] previouses;
    private int sa;
    /**
     * Direction marks: diag means the elements match and both lists advance, down advances in a,
     * right advances in b.
     */
    private static final byte diag = '\\';
    private static final byte right = '>';
    private static final byte down = 'v';
    private Comparator<T> comparator;
    private List<T> a;
    private List<T> b;
    /**
     * Common prefix and suffix found by trimLists; the sequence is the prefix, then innerResult,
     * then the suffix.
     */
    private ArrayList<T> headList = new ArrayList<T>();
    private ArrayList<T> tailList = new ArrayList<T>();
    /**
     * Positions in the original, untrimmed lists of each sequence element, in sequence order.
     */
    int[] aIndices;
    int[] bIndices;
    /**
     * Positions within the sequence of the matches dropped by removeOrphans; null until it runs.
     */
    private int[] iorphans;


    public void run(List<T> a, List<T> b) {
        run(a, b, new DefaultComparator());
    }


    ArrayList<T> innerResult = new ArrayList<T>();
    public void run(List<T> a, List<T> b, Comparator<T> comparator) {
        this.a = a;
        this.b = b;
        this.comparator = comparator;

        // Trimming first shrinks the table to the differing middles. Example: "12345x6" and
        // "123456" keep prefix "12345" and suffix "6", leaving middles "x" and "", so no table
        // work is needed.
        trimLists();

        run();
    }



    public int getSequenceSize() {
        // Each orphan removed shortens the sequence by one, hence the subtraction.
        return headList.size() + innerResult.size() + tailList.size() - (iorphans != null ? iorphans.length : 0);
    }

    public ArrayList<T> getSequence() {
        ArrayList<T> result = new ArrayList<T>();
        result.addAll(headList);
        result.addAll(innerResult);
        result.addAll(tailList);
        if(iorphans != null) {
            // Removing the highest positions first keeps the lower orphan positions valid.
            for(int i : ArrayUtils.reverse(iorphans))
                result.remove(i);
        }
        return result;
    }
    
    public int[] getFirstSequenceIndices() {
        return aIndices;
    }

    public int[] getSecondSequenceIndices() {
        return bIndices;
    }


    private void trimLists() {
        int head = 0;
        for(head = 0; head < Math.min(a.size(), b.size()); head++) {
            T aObj = a.get(head);
            T bObj = b.get(head);
            if(comparator.compare(aObj, bObj) == 0)
                headList.add(aObj);
            else
                break;
        }
        int tail = 0;
        // The bound keeps the suffix from reusing elements already taken as prefix; for "aaa" and
        // "aaa" the prefix takes all three and this loop does not run.
        for(tail = 0; tail < Math.min(a.size(), b.size()) - head; tail++) {
            T aObj = a.get(a.size() - tail - 1);
            T bObj = b.get(b.size() - tail - 1);
            if(comparator.compare(aObj, bObj) == 0)
                tailList.add(aObj);
            else
                break;
        }
        // Suffix elements were collected back to front.
        Collections.reverse(tailList);

        a = a.subList(head, a.size() - tail);
        b = b.subList(head, b.size() - tail);
    }


    private void run() {
        sa = a.size();
        int sb = b.size();
        
        longests = new int[sa * sb];
        previouses = new byte[sa * sb];

        ArrayList<Integer> aIndices = new ArrayList<Integer>();
        ArrayList<Integer> bIndices = new ArrayList<Integer>();

        for(int x = 0; x < headList.size(); x++)  {
            aIndices.add(x);
            bIndices.add(x);
        }
        
        if(sa > 0 && sb > 0) {
    
            // The last column and last row are filled first because interior cells read the cells
            // below and to the right. An edge cell gets 1 if a match occurs at or after it along
            // that edge, else 0.
            for(int i = sa - 1; i >= 0; i--) {
                boolean same = same(a.get(i), b.get(sb - 1));
                setLongest(i, sb - 1, same ? 1 : (i + 1 < sa ? getLongest(i + 1, sb - 1) : 0));
                setPrevious(i, sb - 1, same ? diag : down);
            }
            for(int i = sb - 1; i >= 0; i--) {
                boolean same = same(a.get(sa - 1), b.get(i));
                setLongest(sa - 1, i, same ? 1 : (i + 1 < sb ? getLongest(sa - 1, i + 1) : 0));
                setPrevious(sa - 1, i, same ? diag : right);
            }
    
            for(int i = sa - 2; i >= 0; i--) {
                for(int j = sb - 2; j >= 0; j--) {
                    if(same(a.get(i), b.get(j))) {
                        setLongest(i, j, 1 + getLongest(i + 1, j + 1));
                        setPrevious(i, j, diag);
                    } else {
                        int la = getLongest(i + 1, j);
                        int lb = getLongest(i, j + 1);
                        setLongest(i, j, Math.max(la, lb));
                        // On a tie, advancing in a is preferred.
                        setPrevious(i, j, la >= lb ? down : right);
                    }
                }
            }

            longests = null;    // help gc
            
            int i = 0;
            int j = 0;
            // Following the marks from (0,0) yields one longest subsequence in order. Matched
            // positions are shifted by the prefix length to give positions in the original lists.
            while(i < sa && j < sb) {
                switch(getPrevious(i, j)) {
                    case diag:
                        innerResult.add(a.get(i));
                        aIndices.add(headList.size() + i);
                        bIndices.add(headList.size() + j);
                        i++; j++;
                        break;
                    case down:
                        i++;
                        break;
                    case right:
                        j++;
                        break;
                }
            }
        }
        for(int x = 0; x < tailList.size(); x++) {
            // Suffix positions start after the prefix and the middle. In the example above, a's
            // suffix "6" lands at 5+1+0=6 and b's at 5+0+0=5.
            aIndices.add(headList.size() + sa + x);
            bIndices.add(headList.size() + sb + x);
        }
        this.aIndices = ArrayUtils.toIntArray(aIndices);
        this.bIndices = ArrayUtils.toIntArray(bIndices);

        previouses = null;      // help gc
    }

    private boolean same(T o1, T o2) {
        return comparator.compare(o1, o2) == 0;
    }

    private void setLongest(int ai, int bi, int value) {

        longests[sa * (bi) + (ai)] = value;
    }

    private int getLongest(int ai, int bi) {
        return longests[sa * (bi) + ai];
    }

    private void setPrevious(int ai, int bi, byte value) {
        previouses[sa * (bi) + ai] = value;
    }

    private byte getPrevious(int ai, int bi) {
        return previouses[sa * (bi) + ai];
    }


    /**
     * Each case gives two strings and the expected sequence; a mismatch is printed to standard
     * error and nothing is thrown.
     */
    public static void test() {
        test("aaa","aaa","aaa");
        test("a1b","a2b","ab");
        test("6","x6","6");
        test("aaa","","");
        test("","aaa","");
        test("xaaa","aaax","aaa");
        test("1x2345","abcdxe","x");
        test("1x2x3x4x5","axbxcxdxe","xxxx");
        test("awwwwwwwwwwwww","xxxxxxxxxxxxxa","a");
        test("wwwwwwwwwwwww","xxxxxxxxxxxxx","");
        test("123456","12345x6","123456");
        test("12345x6","123456","123456");
        test("12345x67","1234567","1234567");
    }

    public static void main(String[] args) {
        test();
    }

    private static void test(String sa, String sb, String result) {
        LongestCommonSubsequence<Character> lcs = new LongestCommonSubsequence<Character>();
        lcs.run(new StringWrapper(sa), new StringWrapper(sb));
        List<Character> common = lcs.getSequence();
        StringBuffer realResultBuffer = new StringBuffer();
        for(char element : common) {
            realResultBuffer.append(element);
        }
        String realResult = realResultBuffer.toString();
        if(!realResult.equals(result))
            System.err.println(MessageFormat.format("Wrong result: expected {0}, got {1}", result, realResult));
    }

    /**
     * Must follow run, as it reads the index arrays. An orphan is a match with at least one
     * unmatched element between it and each neighbouring match, in both lists; for the first and
     * last match, the list start or end counts as the neighbour. Example: a indices [0,3,6] with b
     * indices [0,4,8] make position 1 an orphan.
     */
    public void removeOrphans()   {
        int[] ai = aIndices;
        int[] bi = bIndices;

        // find orphan values
        ArrayList<Integer> orphans = new ArrayList<Integer>();

        // With one match or none, nothing counts as an orphan.
        if(ai.length > 1) {

            if (0 < ai[0] && ai[0] + 1 < ai[1] && 0 < bi[0] && bi[0] + 1 < bi[1]) {
                // head orphan
                orphans.add(0);
            }

            // inner
            for(int c = 1; c < ai.length - 1; c++) {
                if(ai[c - 1] + 1 < ai[c] && ai[c] + 1 < ai[c+1] && bi[c - 1] + 1 < bi[c] && bi[c] + 1 < bi[c+1]) {
                    orphans.add(c);
                }
            }
            // tail orphan
            int l = ai.length - 1;
            // The limits are the original list lengths, rebuilt from prefix, middle and suffix
            // sizes.
            if(ai[l - 1] + 1 < ai[l] && ai[l] + 1 < headList.size() + a.size() + tailList.size() && bi[l - 1] + 1 < bi[l] && bi[l] + 1 < headList.size() + b.size() + tailList.size()) {
                orphans.add(l);
            }
        }
        iorphans = ArrayUtils.toIntArray(orphans);
        aIndices = ArrayUtils.deleteValues( aIndices, iorphans);
        bIndices = ArrayUtils.deleteValues( bIndices, iorphans);
    }

}
