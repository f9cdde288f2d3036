/*
 * Holds no state or behaviour; it is the type Expirable.getMembership returns.
 */
package app.booking;

public class Membership {
}
