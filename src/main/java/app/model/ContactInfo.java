/*
 * Plain holder for a person's phone, email, address and name parts.
 */
package app.model;

public class ContactInfo {
	public String phone;
	public String email;
	public String address;
	public String firstName;
	public String lastName;
}
