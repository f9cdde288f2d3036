/*
 * A one-method callback interface that receives an int value to reset with.
 */
package app.util;

public interface ResetTarget {
    void reset(int value);
}
