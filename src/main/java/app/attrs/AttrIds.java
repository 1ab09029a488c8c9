/*
 * Exposes one public static int array and has no behaviour of its own.
 */
package app.attrs;

public final class AttrIds
{
    public static final int[] attrIds = {16842948, 16842987, 16842993, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130969057, 2130969297, 2130969345, 2130969351 };
}
