/*
 * Empty subclass of AudioSegment that adds no fields or methods.
 */
package segments;

public class SplitSegment extends AudioSegment {
}
