/*
 * Static helpers that convert between arrays, boxed collections and lists, and that build new
 * arrays with values inserted, appended, deleted, sliced or concatenated. The insert, add, delete
 * and concatenate methods allocate a new array and leave the input unchanged; object arrays are
 * created through java.lang.reflect.Array, so the result's runtime component type comes from the
 * input array, the inserted value or an explicit Class. Only reverseInPlace, shuffle, swap and the
 * view from asList(T[], int, int) write into the caller's array. Further groups cover numeric
 * series and sums, slice equality and hashing, sorted-array insertion, zlib and gzip compression
 * through IOUtils, and grouping sorted ints into ranges, which main checks.
 */
package org.jallerex.utils.lang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.jallerex.utils.io.IOUtils;

public class ArrayUtils {

    /**
     * Fills the array in the collection's iteration order, unboxing each element, so a null
     * element throws NullPointerException. The same pattern is repeated for long, char, double and
     * float below.
     */
    public static int[] toIntArray(Collection<Integer> collection) {
        int[] array = new int[collection.size()];
        int i = 0;
        for (Iterator<Integer> iter = collection.iterator(); iter.hasNext(); i++)
            array[i] = iter.next();
        return array;
    }

    public static long[] toLongArray(Collection<Long> collection) {
        long[] array = new long[collection.size()];
        int i = 0;
        for (Iterator<Long> iter = collection.iterator(); iter.hasNext(); i++)
            array[i] = iter.next();
        return array;
    }

    public static char[] toCharArray(Collection<Character> collection) {
        char[] array = new char[collection.size()];
        int i = 0;
        for (Iterator<Character> iter = collection.iterator(); iter.hasNext(); i++)
            array[i] = iter.next();
        return array;
    }

    public static double[] toDoubleArray(Collection<Double> collection) {
        // A null collection yields null rather than an exception.
        if (collection == null)
            return null;
        double[] array = new double[collection.size()];
        int i = 0;
        for (Iterator<Double> iter = collection.iterator(); iter.hasNext(); i++)
            array[i] = iter.next();
        return array;
    }

    /**
     * Each element is cast to Number, so any non-Number element throws ClassCastException;
     * Integer, Long and other Number types are all widened through doubleValue.
     */
    public static double[] toDoubleArray(Object[] source) {
        double[] array = new double[source.length];
        for (int i = 0; i < source.length; i++)
            array[i] = ((Number) source[i]).doubleValue();
        return array;
    }

    public static float[] toFloatArray(Collection<Float> collection) {
        float[] array = new float[collection.size()];
        int i = 0;
        for (Iterator<Float> iter = collection.iterator(); iter.hasNext(); i++)
            array[i] = iter.next();
        return array;
    }

    /**
     * Returns a fixed-size view backed by the array: get and set read and write array[fromIndex +
     * index], so changes show in both directions. Size is toIndex - fromIndex, with toIndex
     * exclusive; add and remove keep AbstractList's default of throwing
     * UnsupportedOperationException. Index checks come only from the array's own bounds, so
     * get(size()) may still return an element beyond toIndex.
     */
    public static <T> List<T> asList(final T[] array, final int fromIndex, final int toIndex) {
        return new AbstractList<T>() {
            public T get(int index) {
                return array[fromIndex + index];
            }

            public T set(int index, T element) {
                T old = array[fromIndex + index];
                array[fromIndex + index] = element;
                return old;
            }

            public int size() {
                return toIndex - fromIndex;
            }
        };
    }

    /**
     * Copies into a new modifiable ArrayList of boxed values, unlike the view above; later changes
     * to the list do not reach the array.
     */
    public static List<Double> asList(double[] array) {
        ArrayList<Double> list = new ArrayList<Double>(array.length);
        for (int i = 0; i < array.length; i++)
            list.add(array[i]);
        return list;
    }

    public static List<Float> asList(float[] array) {
        ArrayList<Float> list = new ArrayList<Float>(array.length);
        for (int i = 0; i < array.length; i++)
            list.add(array[i]);
        return list;
    }

    public static List<Character> asList(char[] array) {
        ArrayList<Character> list = new ArrayList<Character>(array.length);
        for (int i = 0; i < array.length; i++)
            list.add(array[i]);
        return list;
    }

    public static List<Integer> asList(int[] array) {
        ArrayList<Integer> list = new ArrayList<Integer>(array.length);
        for (int i = 0; i < array.length; i++)
            list.add(array[i]);
        return list;
    }

    public static List<Long> asList(long[] array) {
        ArrayList<Long> list = new ArrayList<Long>(array.length);
        for (int i = 0; i < array.length; i++)
            list.add(array[i]);
        return list;
    }

    public static List<Byte> asList(byte[] array) {
        ArrayList<Byte> list = new ArrayList<Byte>(array.length);
        for (int i = 0; i < array.length; i++)
            list.add(array[i]);
        return list;
    }

    /**
     * Clones first so the caller's array keeps its order; the clone has the same runtime type as
     * the input.
     */
    public static <T> T[] reverse(T[] array) {
        T[] r = array.clone();
        reverseInPlace(r);
        return r;
    }

    /**
     * Swaps element i with its mirror length - 1 - i for the first length / 2 positions; for
     * length 5 it swaps 0↔4 and 1↔3 and leaves the middle element 2 in place.
     */
    public static <T> void reverseInPlace(T[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            int ri = array.length - 1 - i;
            T o = array[i];
            array[i] = array[ri];
            array[ri] = o;
        }
    }

    /**
     * Returns the same array it reversed, so the call can be chained.
     */
    public static int[] reverseInPlace(int[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            int ri = array.length - 1 - i;
            int o = array[i];
            array[i] = array[ri];
            array[ri] = o;
        }
        return array;
    }

    /**
     * Works on a clone with the same swap loop as reverseInPlace, leaving the input untouched.
     */
    public static int[] reverse(int[] array) {
        int[] r = array.clone();
        for (int i = 0; i < r.length / 2; i++) {
            int ri = r.length - 1 - i;
            int o = r[i];
            r[i] = r[ri];
            r[ri] = o;
        }
        return r;
    }

    /**
     * Reverses by UTF-16 char units, appending from the last index down to 0.
     */
    public static String reverse(String string) {
        StringBuffer b = new StringBuffer(string.length());
        for (int i = string.length() - 1; i >= 0; i--)
            b.append(string.charAt(i));
        return b.toString();
    }

    public static int[] createIntegerSeries(int start, int count) {
        return createIntegerSeries(start, 1, count);
    }

    /**
     * Each element is computed directly as start + i * inc, e.g. start 5, inc 2, count 3 gives {5,
     * 7, 9}; a negative count throws NegativeArraySizeException.
     */
    public static int[] createIntegerSeries(int start, int inc, int count) {
        int[] series = new int[count];
        for (int i = 0; i < count; i++)
            series[i] = start + i * inc;
        return series;
    }

    /**
     * Computing each value from i instead of adding inc repeatedly keeps rounding error from
     * building up along the series.
     */
    public static double[] createDoubleSeries(double start, double inc, int count) {
        double[] series = new double[count];
        for (int i = 0; i < count; i++)
            series[i] = start + i * inc;
        return series;
    }

    /**
     * A zero increment makes every element equal to constant.
     */
    public static double[] createConstSeries(double constant, int count) {
        return createDoubleSeries(constant, 0, count);
    }

    public static double sum(double[] array) {
        return sum(array, array.length);
    }

    /**
     * Sums only the first length elements, so a buffer that is only partly filled can be summed;
     * length above array.length throws ArrayIndexOutOfBoundsException.
     */
    public static double sum(double[] array, int length) {
        double sum = 0;
        for (int i = 0; i < length; i++)
            sum += array[i];
        return sum;
    }

    /**
     * Returns a new array; the input is not modified. The float and int variants below follow the
     * same rule.
     */
    public static double[] scale(double[] array, double scale) {
        double[] ret = new double[array.length];
        for (int i = 0; i < array.length; i++)
            ret[i] = array[i] * scale;
        return ret;
    }

    public static float[] scale(float[] array, float scale) {
        float[] ret = new float[array.length];
        for (int i = 0; i < array.length; i++)
            ret[i] = array[i] * scale;
        return ret;
    }

    public static int[] offset(int[] array, int offset) {
        int[] ret = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            ret[i] = array[i] + offset;
        }
        return ret;
    }

    /**
     * Copies the first limit() bytes of the backing array starting at index 0; position and
     * arrayOffset are not used, and a buffer without an accessible array makes array() throw.
     */
    public static byte[] getBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.limit()];
        System.arraycopy(buffer.array(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    public static char[] getChars(CharBuffer buffer) {
        char[] chars = new char[buffer.limit()];
        System.arraycopy(buffer.array(), 0, chars, 0, chars.length);
        return chars;
    }

    /**
     * Builds a one-longer array: elements before pos are copied as they are, elements from pos on
     * move up by one, and value fills the gap. For pos 1, {10, 20} and 5 the result is {10, 5,
     * 20}; pos may equal array.length to append.
     */
    public static long[] insertValue(int pos, long[] array, long value) {
        long[] newArray = new long[array.length + 1];
        newArray[pos] = value;
        System.arraycopy(array, 0, newArray, 0, pos);
        System.arraycopy(array, pos, newArray, pos + 1, array.length - pos);
        return newArray;
    }

    public static double[] insertValue(int pos, double[] array, double value) {
        double[] newArray = new double[array.length + 1];
        newArray[pos] = value;
        System.arraycopy(array, 0, newArray, 0, pos);
        System.arraycopy(array, pos, newArray, pos + 1, array.length - pos);
        return newArray;
    }

    /**
     * Appends one value by inserting at the end; a null array counts as empty.
     */
    public static <T> T[] addValues(T[] array, T value) {
        return insertValue(array != null ? array.length : 0, array, value);
    }

    public static <T> T[] addValues(T[] array, T[] values) {
        return insertValues(array != null ? array.length : 0, array, values);
    }

    /**
     * The result's component type comes from values, not from array, so a null array still works.
     * The values are written first at pos, then the array's head and tail are copied around them;
     * e.g. pos 1, {a, d} and {b, c} give {a, b, c, d}.
     */
    public static <T> T[] insertValues(int pos, T[] array, T[] values) {
        T[] newArray = (T[]) Array.newInstance(values.getClass().getComponentType(), (array != null ? array.length : 0) + values.length);
        for (int i = 0; i < values.length; i++)
            newArray[pos + i] = values[i];
        if (array != null) {
            System.arraycopy(array, 0, newArray, 0, pos);
            System.arraycopy(array, pos, newArray, pos + values.length, array.length - pos);
        }
        return newArray;
    }

    public static <T> T[] addValue(T[] array, T value) {
        return insertValue(array != null ? array.length : 0, array, value);
    }

    public static double[] addValue(double[] array, double value) {
        // Substitutes an empty array because the primitive insertValue has no null handling of its
        // own.
        return insertValue(array != null ? array.length : 0, array != null ? array : new double[0], value);
    }

    public static <T> T[] addValue(T[] array, T value, Class<? super T> clazz) {
        return insertValue(array != null ? array.length : 0, array, value, clazz);
    }

    /**
     * Takes the component type from the array when there is one, otherwise from value's runtime
     * class, so when array is null, value must not be null. For addValue(null, "x") this yields a
     * String[1].
     */
    public static <T> T[] insertValue(int pos, T[] array, T value) {
        return insertValue(pos, array, value, (Class<? super T>) (array != null ? array.getClass().getComponentType() : value.getClass()));
    }

    /**
     * The explicit clazz lets the caller pick a wider component type than the value's class, e.g.
     * Object for a String value; a value not assignable to clazz throws ArrayStoreException on the
     * first store.
     */
    public static <T> T[] insertValue(int pos, T[] array, T value, Class<? super T> clazz) {
        T[] newArray = (T[]) Array.newInstance(clazz, (array != null ? array.length : 0) + 1);
        newArray[pos] = value;
        if (array != null) {
            System.arraycopy(array, 0, newArray, 0, pos);
            System.arraycopy(array, pos, newArray, pos + 1, array.length - pos);
        }
        return newArray;
    }

    /**
     * Finds the first element equal to value through the List view's equals-based indexOf and
     * removes only that one. When nothing matches, the same array instance is returned, not a
     * copy.
     */
    public static <T> T[] deleteValue(T[] array, T value) {
        if (array == null)
            return null;
        int index = Arrays.asList(array).indexOf(value);
        if (index != -1)
            return deleteValue(array, index);
        else
            return array;
    }

    /**
     * The result is one shorter: elements before index are copied as they are, and elements after
     * it move down by one. The index must lie in 0..length-1, otherwise arraycopy throws.
     */
    public static <T> T[] deleteValue(T[] array, int index) {
        if (array == null)
            return null;

        T[] newArray = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, newArray, 0, index);
        System.arraycopy(array, index + 1, newArray, index, array.length - index - 1);
        return newArray;
    }

    public static int[] deleteValue(int[] array, int index) {
        if (array == null)
            return null;

        int[] newArray = (int[]) Array.newInstance(int.class, array.length - 1);
        System.arraycopy(array, 0, newArray, 0, index);
        System.arraycopy(array, index + 1, newArray, index, array.length - index - 1);
        return newArray;
    }

    /**
     * Deletes from the last index backwards so that each removal leaves the indices still to be
     * processed unchanged; this needs the indices in ascending order. For {a, b, c, d} and indices
     * 1, 3, deleting 3 gives {a, b, c}, then deleting 1 gives {a, c}.
     */
    public static <T> T[] deleteValues(T[] array, int... indices) {
        for (int i = indices.length - 1; i >= 0; i--)
            array = deleteValue(array, indices[i]);
        return array;
    }

    /**
     * Every occurrence of any listed value is removed, not just the first, matched by equals. The
     * HashSet makes each membership test during removeAll constant time, and the toArray target
     * keeps the input's component type.
     */
    public static <T> T[] deleteValues(T[] array, Collection<T> values) {
        Set<T> toDelete = new HashSet<T>(values);
        List<T> list = new ArrayList<T>(Arrays.asList(array));

        list.removeAll(toDelete);

        return list.toArray((T[]) Array.newInstance(array.getClass().getComponentType(), list.size()));
    }

    public static int[] deleteValues(int[] array, int... indices) {
        for (int i = indices.length - 1; i >= 0; i--)
            array = deleteValue(array, indices[i]);
        return array;
    }

    /**
     * Removes everything from from to the end.
     */
    public static <T> T[] deleteRange(T[] array, int from) {
        return deleteRange(array, from, array.length);
    }

    /**
     * Deletes the half-open range [from, to); for length 5 with from 1 and to 3 the result has
     * length 3, holding the old elements 0, 3 and 4.
     */
    public static <T> T[] deleteRange(T[] array, int from, int to) {
        if (array == null)
            return null;
        T[] newArray = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - (to - from));
        System.arraycopy(array, 0, newArray, 0, from);
        System.arraycopy(array, to, newArray, from, array.length - to);
        return newArray;
    }


    /**
     * The result is one longer than the input: entry i holds the sum of the elements before i, and
     * the last entry holds the total. For {2, 3, 5} it is {0, 2, 5, 10}, so the sum of elements
     * a..b-1 is dest[b] - dest[a].
     */
    public static double[] prefixSum(double[] array) {
        double[] dest = new double[array.length + 1];
        double prefix = 0.0;
        for (int i = 0; i < array.length; i++) {
            dest[i] = prefix;
            prefix += array[i];
        }
        dest[array.length] = prefix;
        return dest;
    }

    /**
     * The component type comes from the first array, so at least one array must be passed, and
     * later arrays whose elements do not fit that type throw ArrayStoreException.
     */
    public static <T> T[] concatenate(T[]... objects) {
        int length = 0;
        for (int j = 0; j < objects.length; j++)
            length += objects[j].length;
        T[] array = (T[]) Array.newInstance(objects[0].getClass().getComponentType(), length);
        int c = 0;
        for (int j = 0; j < objects.length; j++)
            for (int i = 0; i < objects[j].length; i++)
                array[c++] = objects[j][i];
        return array;
    }

    public static byte[] concatenate(byte[]... objects) {
        int length = 0;
        for (int j = 0; j < objects.length; j++)
            length += objects[j].length;
        byte[] array = (byte[]) Array.newInstance(byte.class, length);
        int c = 0;
        for (int j = 0; j < objects.length; j++)
            for (int i = 0; i < objects[j].length; i++)
                array[c++] = objects[j][i];
        return array;
    }

    /**
     * The caller-supplied type allows mixed input arrays and also works with no arrays at all,
     * giving an empty array.
     */
    public static <T> T[] concatenate(Class<T> type, T[]... objects) {
        int length = 0;
        for (int j = 0; j < objects.length; j++)
            length += objects[j].length;
        T[] array = (T[]) Array.newInstance(type, length);
        int c = 0;
        for (int j = 0; j < objects.length; j++)
            for (int i = 0; i < objects[j].length; i++)
                array[c++] = objects[j][i];
        return array;
    }

    /**
     * Formats signed byte values in braces, e.g. {1, -2, 3}, with an empty array giving {}.
     */
    public static String toString(byte[] array) {
        StringBuffer b = new StringBuffer();
        b.append("{");
        for (int i = 0; i < array.length; i++) {
            if (i > 0)
                b.append(", ");
            b.append(array[i]);
        }
        b.append("}");
        return b.toString();
    }

    /**
     * Compares only the slice [start, start + length) at the same positions in both arrays. Using
     * != means NaN never equals itself, while 0.0 and -0.0 count as equal.
     */
    public static boolean equals(float[] a1, float[] a2, int start, int length) {
        for (int i = start; i < start + length; i++)
            if (a1[i] != a2[i])
                return false;
        return true;
    }

    public static boolean equals(byte[] a1, byte[] a2, int start, int length) {
        for (int i = start; i < start + length; i++)
            if (a1[i] != a2[i])
                return false;
        return true;
    }

    /**
     * Hashes the slice with the same 31-based formula as Arrays.hashCode. floatToIntBits maps
     * every NaN to a single bit pattern, so all NaNs hash alike.
     */
    public static int hashCode(float[] a, int start, int length) {
        if (a == null)
            return 0;

        int result = 1;
        for (int i = start; i < start + length; i++)
            result = 31 * result + Float.floatToIntBits(a[i]);

        return result;
    }

    /**
     * For the slice {1, 2}: result starts at 1, becomes 31 * 1 + 1 = 32, then 31 * 32 + 2 = 994.
     */
    public static int hashCode(byte[] a, int start, int length) {
        if (a == null)
            return 0;

        int result = 1;
        for (int i = start; i < start + length; i++)
            result = 31 * result + a[i];

        return result;
    }

    /**
     * Hashes the trailing min(length, a.length) bytes; for a 5-byte array and length 2, only
     * indices 3 and 4 are used, and a length beyond the array hashes the whole array.
     */
    public static int hashCodeLast(byte[] a, int length) {
        if (a == null)
            return 0;

        length = Math.min(length, a.length);

        int result = 1;
        for (int i = a.length - length; i < a.length; i++)
            result = 31 * result + a[i];

        return result;
    }

    /**
     * Every slot holds the same reference, not a copy, and the component type is value's exact
     * runtime class.
     */
    public static <T> T[] iterate(T value, int length) {
        T[] array = (T[]) Array.newInstance(value.getClass(), length);
        for (int i = 0; i < length; i++)
            array[i] = value;
        return array;
    }

    /**
     * Input must be strictly ascending; equal or falling neighbours throw
     * IllegalArgumentException, as the main test checks with {1, 1}. Each new range is half-open
     * [item, item + 1), so an item equal to the last range's end directly follows it. As checked
     * in main, {1, 2, 3} gives [1, 4), while {1, 3} gives [1, 2) and [3, 4).
     */
    public static IntRange[] getContinuousRanges(int[] items) {
        if (items == null)
            return null;
        if (items.length == 0)
            return new IntRange[0];

        LinkedList<IntRange> list = new LinkedList<IntRange>();

        Integer prev = null;

        for (int item : items) {
            if (prev != null && item <= prev)
                throw new IllegalArgumentException("items not sorted");

            prev = item;

            // extend the last range when the item directly follows it
            if (!list.isEmpty() && item == list.getLast().getTo())
                list.add(list.removeLast().adjust(item));
            else
                list.add(new IntRange(item, item + 1));
        }

        return list.toArray(new IntRange[list.size()]);
    }

    /**
     * Runs the self-check for getContinuousRanges; a wrong result ends with IllegalStateException.
     */
    public static void main(String[] args) {
        testGetContinuousRanges();
    }

    private static void testGetContinuousRanges() {
        testGetContinuousRanges(null, null);
        testGetContinuousRanges(new int[0], new IntRange[0]);
        testGetContinuousRanges(new int[]{1, 2, 3}, new IntRange[]{new IntRange(1, 4)});
        testGetContinuousRanges(new int[]{1, 3}, new IntRange[]{new IntRange(1, 2), new IntRange(3, 4)});
        // Reaching the catch is the passing case; without the exception the next line reports the
        // failure.
        try {
            testGetContinuousRanges(new int[]{1, 1}, null);
            throw new IllegalStateException("error not reported");
        } catch (IllegalArgumentException e) {
            return;
        }
    }

    /**
     * Arrays.equals relies on IntRange.equals, and a mismatch message lists both results joined
     * with "; ".
     */
    private static void testGetContinuousRanges(int[] input, IntRange[] expOutput) {
        IntRange[] output = getContinuousRanges(input);
        if (!Arrays.equals(expOutput, output))
            throw new IllegalStateException("expected " + StringUtils.join(expOutput, "; ") + ", got " + StringUtils.join(output, "; "));
    }

    /**
     * Copies into an array typed by the most specific class that every non-null element shares,
     * e.g. an Object[] holding only Strings becomes a String[]. When that class is Object or
     * cannot be found, the original array is returned unchanged.
     */
    public static Object[] specializeArray(Object[] array) {
        if (array.length == 0)
            return array;
        Class type = mostSpecialCommonType(array);
        if (type == Object.class || type == null)
            return array;

        Object[] newArray = (Object[]) Array.newInstance(type, array.length);
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    /**
     * System.arraycopy throws ArrayStoreException if any element is not an instance of type.
     */
    public static <T> T[] specializeArray(Object[] array, Class<T> type) {
        T[] newArray = (T[]) Array.newInstance(type, array.length);
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    /**
     * Intersects the compatible-type sets from ClassUtils for each non-null element, then lets
     * ClassUtils pick the most specific survivor. If every element is null, types stays null and
     * is passed on as such.
     */
    private static Class mostSpecialCommonType(Object[] array) {
        Set<Class<?>> types = null;
        for (Object value:array)
            if (value != null)
                if (types == null)
                    types = ClassUtils.getCompatibleTypes(value.getClass(), true);
                else
                    types = CollectionUtils.intersect(ClassUtils.getCompatibleTypes(value.getClass(), true), types);
        return ClassUtils.mostSpecificType(types);
    }

    /**
     * Uses equals through the List view, so a null value is matched against null elements; -1
     * means not found.
     */
    public static <T> int indexOf(T value, T... array) {
        return Arrays.asList(array).indexOf(value);
    }

    public static int indexOf(char value, char... array) {
        for (int i = 0; i < array.length; i++)
            if (array[i] == value)
                return i;
        return -1;
    }

    /**
     * Compares with ==, so NaN is never found and 0.0 matches -0.0.
     */
    public static int indexOf(double value, double... array) {
        for (int i = 0; i < array.length; i++)
            if (array[i] == value)
                return i;
        return -1;
    }

    public static int indexOf(byte value, byte... array) {
        for (int i = 0; i < array.length; i++)
            if (array[i] == value)
                return i;
        return -1;
    }

    public static int indexOf(int value, int... array) {
        for (int i = 0; i < array.length; i++)
            if (array[i] == value)
                return i;
        return -1;
    }

    public static <T> boolean contains(T value, T... array) {
        return Arrays.asList(array).indexOf(value) != -1;
    }

    public static boolean contains(int value, int... array) {
        return ArrayUtils.indexOf(value, array) != -1;
    }

    public static boolean contains(byte value, byte... array) {
        return ArrayUtils.indexOf(value, array) != -1;
    }

    /**
     * Works on any array type, including primitive ones, through reflection: Array.set unwraps a
     * boxed value, such as an Integer into an int[], and throws IllegalArgumentException when it
     * does not fit.
     */
    public static Object addValue(Object array, Object value) {
        int oldLength = Array.getLength(array);
        Object newArray = Array.newInstance(array.getClass().getComponentType(), oldLength + 1);
        System.arraycopy(array, 0, newArray, 0, oldLength);
        Array.set(newArray, oldLength, value);
        return newArray;
    }

    /**
     * Array.get boxes primitive elements, e.g. an int comes back as an Integer.
     */
    public static Object getArrayValue(Object value, int index) {
        return Array.get(value, index);
    }

    /**
     * Reflective counterpart of deleteValue for arrays of any type; index must be in range.
     */
    public static Object deleteValue(Object array, int index) {
        if (array == null)
            return null;
        int oldLength = Array.getLength(array);
        Object newArray = Array.newInstance(array.getClass().getComponentType(), oldLength - 1);
        System.arraycopy(array, 0, newArray, 0, index);
        System.arraycopy(array, index + 1, newArray, index, oldLength - index - 1);
        return newArray;
    }

    /**
     * Fisher-Yates shuffle: each position i is swapped with a random position in [i, length), so
     * every permutation is equally likely. A new Random is created per call, so results cannot be
     * reproduced from a seed.
     */
    public static void shuffle(Object[] array) {
        Random r = new Random();
        for (int i = 0; i < array.length; i++)
            swap(array, i, i + r.nextInt(array.length - i));
    }

    public static void swap(Object[] array, int i, int j) {
        Object o = array[i];
        array[i] = array[j];
        array[j] = o;
    }

    /**
     * Produces zlib-format data that decompress reads back. close() must run before toByteArray
     * because it finishes the deflater and writes the trailer; IOExceptions are rethrown through
     * Exceptions.wrap.
     */
    public static byte[] compress(byte[] data) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(byteStream);
            IOUtils.copyStream(deflater, new ByteArrayInputStream(data));
            deflater.close();
            return byteStream.toByteArray();
        } catch (IOException e) {
            throw Exceptions.wrap(e);
        }
    }

    /**
     * Compresses limit() bytes starting at the buffer's arrayOffset in its backing array; position
     * is not used.
     */
    public static byte[] compress(ByteBuffer buffer) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(byteStream);
            IOUtils.copyStream(deflater, new ByteArrayInputStream(buffer.array(), buffer.arrayOffset(), buffer.limit()));
            deflater.close();
            return byteStream.toByteArray();
        } catch (IOException e) {
            throw Exceptions.wrap(e);
        }
    }

    /**
     * Writes gzip format, with its own header and trailer, which the zlib-based decompress does
     * not accept.
     */
    public static byte[] compressG(byte[] data) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            GZIPOutputStream deflater = new GZIPOutputStream(byteStream);
            IOUtils.copyStream(deflater, new ByteArrayInputStream(data));
            deflater.close();
            return byteStream.toByteArray();
        } catch (IOException e) {
            throw Exceptions.wrap(e);
        }
    }

    /**
     * Inflates zlib data as written by the compress methods, copying the stream through IOUtils
     * until it ends.
     */
    public static byte[] decompress(byte[] data) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            IOUtils.copyStream(byteStream, new InflaterInputStream(new ByteArrayInputStream(data)));
            return byteStream.toByteArray();
        } catch (IOException e) {
            throw Exceptions.wrap(e);
        }
    }

    /**
     * Splits on commas with no trimming, so "1,2,3" gives [1, 2, 3], but spaces or an empty string
     * throw NumberFormatException.
     */
    public static ArrayList<Integer> parseIntegerList(String str) {
        String[] tokens = str.split(",");
        ArrayList<Integer> list = new ArrayList<Integer>(tokens.length);
        for (String token : tokens)
            list.add(Integer.parseInt(token));
        return list;
    }

    public static byte[] subArray(byte[] array, int beginIndex) {
        return subArray(array, beginIndex, array.length);
    }

    /**
     * endIndex is exclusive, so the result has endIndex - beginIndex elements; the int and object
     * variants follow the same rule.
     */
    public static byte[] subArray(byte[] array, int beginIndex, int endIndex) {
        byte[] subArray = new byte[endIndex - beginIndex];
        System.arraycopy(array, beginIndex, subArray, 0, subArray.length);
        return subArray;
    }

    public static int[] subArray(int[] array, int beginIndex, int endIndex) {
        int[] subArray = new int[endIndex - beginIndex];
        System.arraycopy(array, beginIndex, subArray, 0, subArray.length);
        return subArray;
    }

    public static <T> T[] subArray(T[] array, int beginIndex, int endIndex) {
        T[] subArray = (T[]) Array.newInstance(array.getClass().getComponentType(), endIndex - beginIndex);
        System.arraycopy(array, beginIndex, subArray, 0, subArray.length);
        return subArray;
    }

    /**
     * Both null counts as equal, exactly one null as unequal; otherwise lengths and elements are
     * compared.
     */
    public static boolean equals(double[] a1, double[] a2) {
        if ((a1 == null) != (a2 == null))
            return false;
        if (a1 == null)
            return true;
        return Arrays.equals(a1, a2);
    }

    public static boolean equals(Object[] a1, Object[] a2) {
        if ((a1 == null) != (a2 == null))
            return false;
        if (a1 == null)
            return true;
        return Arrays.equals(a1, a2);
    }

    /**
     * Boxes each int into an Integer inside a plain Object[].
     */
    public static Object[] toArray(int[] array) {
        Object[] oarray = new Object[array.length];
        for (int i = 0; i < array.length; i++)
            oarray[i] = array[i];
        return oarray;
    }

    /**
     * Scans linearly to the first element greater than value and inserts there, e.g. {1, 3, 5}
     * plus 4 gives {1, 3, 4, 5}. If an equal element exists, the same array instance is returned,
     * so callers can check identity to see whether anything was added. The new array's component
     * type is value's runtime class.
     */
    public static <T extends Comparable> T[] addSortedUnique(T[] array, T value) {
        T[] newArray = null;

        if (array != null) {
            int i = 0;

            for (; i < array.length; i++) {
                T ie = array[i];
                int c = ie.compareTo(value);
                if (c == 0)
                    return array;
                if (c > 0)
                    break;
            }

            newArray = (T[]) Array.newInstance(value.getClass(), array.length + 1);
            System.arraycopy(array, 0, newArray, 0, i);
            System.arraycopy(array, i, newArray, i + 1, array.length - i);
            newArray[i] = value;

            return newArray;
        } else {
            newArray = (T[]) Array.newInstance(value.getClass(), 1);
            newArray[0] = value;
            return newArray;
        }
    }

    /**
     * True for non-decreasing order, so equal neighbours are allowed; null and arrays of length 0
     * or 1 count as sorted.
     */
    public static <T extends Comparable> boolean isSorted(T[] array) {
        if ((array == null) || (array.length <= 1))
            return true;

        for (int i = 0; i < array.length - 1; i++)
            if (array[i].compareTo(array[i + 1]) > 0)
                return false;

        return true;
    }

    /**
     * Requires strictly increasing order, so any equal neighbours give false.
     */
    public static <T extends Comparable> boolean isSortedAndUnique(T[] array) {
        if (array.length <= 1)
            return true;

        for (int i = 0; i < array.length - 1; i++)
            if (array[i].compareTo(array[i + 1]) >= 0)
                return false;

        return true;
    }

    /**
     * clone() keeps the runtime array type, and each element is then replaced by the copy from
     * CollectionUtils.deepClone.
     */
    public static <T> T[] deepClone(T[] array) {
        T[] clone = array.clone();
        for (int i = 0; i < array.length; i++)
            clone[i] = CollectionUtils.deepClone(array[i]);
        return clone;
    }

    /**
     * Prepends head; the result's component type comes from the tail array.
     */
    public static <T> T[] array(T head, T... tail) {
        return insertValue(0, tail, head);
    }

    /**
     * The component type is head's runtime class, so tail elements must be instances of it.
     */
    public static <T> T[] array(T head, Collection<T> tail) {
        T[] newArray = (T[]) Array.newInstance(head.getClass(), tail.size() + 1);
        newArray[0] = head;
        int i = 1;
        for (T t : tail)
            newArray[i++] = t;
        return newArray;
    }

    /**
     * The component type comes from head[0]'s runtime class, so head needs at least one element;
     * the collection's elements follow head in iteration order.
     */
    public static <T> T[] array(T[] head, Collection<T> tail) {
        T[] newArray = (T[]) Array.newInstance(head[0].getClass(), tail.size() + head.length);
        for (int i = 0; i < head.length; i++)
            newArray[i] = head[i];
        int i = head.length;
        for (T t : tail)
            newArray[i++] = t;
        return newArray;
    }
}
