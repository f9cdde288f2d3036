package app.model;

import java.util.List;

/**
 * One day of the group classes timetable: title is its date ("dd-MM-yyyy").
 */
public class ItemGroup {
	public String title;
	public List<ClassSession> items;
}
