/*
 * Reports whether an integer equals one of four fixed codes.
 */
package app.config;

public class CodeChecker {
    public static boolean isSpecialCode(int code) {
        return code == 5212 || code == 5242 || code == 9212 || code == 9242;
    }
}
