/*
 * Empty class with no fields or methods; SplitSegment extends it.
 */
package segments;

public class AudioSegment {
}
