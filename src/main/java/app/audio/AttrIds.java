/*
 * Holds two public arrays of integer attribute ids. The fields are final, but the arrays' elements
 * can still be changed.
 */
package app.audio;

public final class AttrIds {
    public static final int[] attrIdsFirst = {2130968674, 2130968747, 2130968937, 2130969441};
    public static final int[] attrIdsSecond = {2130969528, 2130969529, 2130969530, 2130969531, 2130969532, 2130969533, 2130969534,
            2130969535};
}
