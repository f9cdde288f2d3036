package app.model;

/**
 * One entry of the main menu as the server lists it.
 */
public class MenuItem2 {
	public String title;
	public String url;
	public String iconName;
	public int order;
	public String color;
}
