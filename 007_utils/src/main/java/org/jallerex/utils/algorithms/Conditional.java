/*
 * Test with no argument, plus shared constants TRUE and FALSE whose evaluate always returns that
 * value.
 */
package org.jallerex.utils.algorithms;

public interface Conditional {
    boolean evaluate();


    public static final Conditional TRUE = new Conditional() {
        public boolean evaluate() {return true;}
    };

    public static final Conditional FALSE = new Conditional() {
        public boolean evaluate() {return false;}
    };

}
