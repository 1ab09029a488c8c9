/*
 * Holds public, non-final static strings shared across the app, so any code can reassign them at
 * run time.
 */
package app.audio;

public class AudioConstants {

    public static String videoType    = "video";
    public static String audioMimeType= "audio/m4a";
    public static String emptyString  = "";
    public static String currentTitle = "", outputPath = "", outputMimeType = "";
}
