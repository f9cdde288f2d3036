/*
 * Checks the deadline bound of ExpiringOffer: with deadline 1000 the offer is still open at 999
 * and at exactly 1000, and expired from 1001.
 */
package app.booking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpiringOfferTest {
    @Test
    public void openAtTheDeadlineExpiredAfterIt() {
        ExpiringOffer offer = new ExpiringOffer(1000L, new ActivityInfo("1", "Yoga", "", null, false), null, null, 101, 1);
        assertFalse(offer.isExpiredAt(999L));
        assertFalse(offer.isExpiredAt(1000L));
        assertTrue(offer.isExpiredAt(1001L));
    }
}
