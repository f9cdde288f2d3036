/*
 * Describes a bookable activity through two constructors; the short one delegates to the full one
 * with null booking URL, null reservable text and zero reservation counts.
 */
package app.booking;

public class ActivityInfo {    
    public ActivityInfo(String id, String name, String description, String imageUrl, boolean isPassActivity) {
        this(id,name,description,imageUrl,null,null,isPassActivity,0,0);
    }
    public ActivityInfo(String id, String name, String description, String imageUrl, String bookingUrl, String reservableText, boolean isPassActivity, int maxReservations, int seatsLeft) { 
    }
}
