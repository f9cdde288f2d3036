/*
 * Holds no state or behaviour; it is the type Expirable.getTicket returns.
 */
package app.booking;

public class Ticket {
}
