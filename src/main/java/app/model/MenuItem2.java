package app.model;

/**
 * One entry of the main menu as the server lists it.
 */
public class MenuItem2 {
	public String title;
	public String imageName;
	public String target;
	public int type;
	public String labelId;
}
