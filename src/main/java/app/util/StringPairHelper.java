/*
 * Three static hooks that take two strings each; all three bodies are empty, so a call has no
 * effect.
 */
package app.util;

public class StringPairHelper {


    public static void handleFirst(String first, String second) {
    }

    public static void handleSecond(String first, String second) {
    }


    public static void handleThird(String first, String second) {
    }
}
