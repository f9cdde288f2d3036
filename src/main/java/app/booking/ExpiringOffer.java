/*
 * Pairs an activity, ticket and membership with a deadline, serves the Expirable ticket and
 * membership getters from its final fields, and reports whether the deadline has passed at a given
 * time.
 */
package app.booking;

public class ExpiringOffer implements Expirable {
    public final long deadline;
    public final ActivityInfo activity;
    public final Ticket ticket;
    public final Membership membership;
    
    public ExpiringOffer(long deadline, ActivityInfo activity, Ticket ticket, Membership membership, int personId, int facilityId) {
        this.deadline = deadline;
        this.activity = activity;
        this.ticket = ticket;
        this.membership = membership;
    }
    
    @Override
    public Ticket getTicket() {
        return ticket;
    }
    @Override
    public Membership getMembership() {
        return membership;
    }
    public ActivityInfo getActivity() {
        return activity;
    }
    public long getDeadline() {
        return deadline;
    }
    
    /**
     * The comparison is strict, so with deadline 100 a time of 100 gives false and 101 gives true.
     */
    public boolean isExpiredAt(long time) {
        return deadline < time;
    }
}
