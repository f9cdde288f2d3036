package app.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A seat of a class's zone at row/column of the zone's grid. Plaza() is an empty cell of the grid
 * (no name).
 */
public class Plaza {
	private int id;
	private String name;
	private int row;
	private int column;
	private boolean reserved;

	public Plaza() {
	}

	public Plaza(JSONObject json) throws JSONException {
		id = json.getInt("IdPlaza");
		name = json.getString("Nombre");
		row = json.getInt("Fila");
		column = json.getInt("Columna");
		reserved = json.getBoolean("Reservada");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public boolean isReserved() {
		return reserved;
	}
}
