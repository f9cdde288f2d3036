/*
 * Plain option with an id, name and description. compareTo matches the normalized name against a
 * plain string, ignoring case, and sets no order between options.
 */
package app.model2;

import app.config.AppUtils;

public class Option implements Comparable<String> {
    public int id;
    public String name;
    public String description;

    public int compareTo(String descripcion) {
        return (AppUtils.normalize(getName()).compareToIgnoreCase(AppUtils.normalize(descripcion)));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
