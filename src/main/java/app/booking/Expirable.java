package app.booking;

/**
 * Something that lapses, giving the ticket or membership it was bought with.
 */
public interface Expirable {
    Ticket getTicket();

    Membership getMembership();
}
