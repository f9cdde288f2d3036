/*
 * Maps one class-session JSON object from the server into public fields. It mixes optional keys,
 * read only when non-null or present, with required ones fetched directly. After parsing, it takes
 * the installation id from the app configuration and replaces an unset icon colour with black.
 */
package app.model;

import android.graphics.Color;

import app.config.AppConfig;

import org.json.JSONObject;

public class ClassSession {
	public int sessionId;
	/**
	 * -1 marks that the JSON had no non-null IDBono, because the null check then skips the
	 * assignment; articleIdValue uses the same marker for IDArticulo.
	 */
	public int bonusIdValue = -1;
	public int articleIdValue = -1;
	public String name;
	public String startTime;
	public String endTime;
	public int capacity;
	public int color;
	public int imageId;
	public String imageModifiedDate;
	public boolean reservedByPerson;
	public int seats;
	public int reservationsMade;
	public int zone;
	public String zoneName;
	public String groupName;
	public int installationId;
	public boolean hasImage;
	public boolean trainerHasImage;
	public String trainerName;
	public int trainerId;
	public String icon;
	public int intensity;
	public int totalIntensity;
	public int iconColor;
	public String reservationReason;
	public int waitingListPosition;
	public String seatName;
	public boolean allowsWaitingList;
	
	/**
	 * Fields from "Nombre" through "TieneImagen" are required; a missing one throws and the silent
	 * catch leaves every later field unset, including installationId and iconColor.
	 */
	public void readFromJson(JSONObject json) {
		try {
			if (!json.isNull("Id"))
				sessionId = json.getInt("Id");
			if (!json.isNull("IDArticulo"))
				articleIdValue = json.getInt("IDArticulo");
			if (!json.isNull("IDBono"))
				bonusIdValue = json.getInt("IDBono");
			name = json.getString("Nombre");
			this.startTime = json.getString("HoraInicio");
			if (json.has("HoraFin"))
				this.endTime = json.getString("HoraFin");
			this.color = json.getInt("color");
			this.seats = json.getInt("plazas");
			this.zone = json.getInt("Zona");
			this.zoneName = json.getString("nombreZona");
			this.imageId = json.getInt("idImagen");
			this.imageModifiedDate = json.getString("FechaModificacionImagen");
			this.reservedByPerson = json.getBoolean("EstaReservadaPorLaPersona");
			this.capacity = json.getInt("Capacidad");
			this.reservationsMade = json.getInt("ReservasHechas");
			this.groupName = json.getString("NombreAgrupacion");
			this.hasImage = json.getBoolean("TieneImagen");
			// Short-circuit evaluation means a missing key yields false without calling
			// getBoolean.
			this.trainerHasImage = json.has("TrabajadorTieneImagen") && json.getBoolean("TrabajadorTieneImagen");
			this.trainerName = json.has("NombreTrabajador") ? json.getString("NombreTrabajador") : "";
			this.trainerId = json.has("IDTrabajador") ? json.getInt("IDTrabajador") : 0;
			this.icon = json.has("Icono") ? json.getString("Icono") : ""; 
			this.intensity = json.has("ValorIntensidad") ? json.getInt("ValorIntensidad") : 0;
			this.totalIntensity = json.has("ValorIntensidadTotal") ? json.getInt("ValorIntensidadTotal") : 0;
			// A missing key gives 0 here, and 0 (the transparent colour value) is replaced with
			// black below, so a server value of 0 never survives.
			this.iconColor = json.has("ColorIcono") ? json.getInt("ColorIcono") : 0;
			if (!json.isNull("razonReserva"))
				reservationReason = json.getString("razonReserva");
			else
				reservationReason = null;
			// The waiting-list position and seat name are read only for sessions this person has
			// reserved. In that case nombrePlaza is required, and if it is missing parsing stops
			// before allowsWaitingList, installationId and the icon colour default.
			if (reservedByPerson) {
				waitingListPosition = json.has("PosicionListaDeEspera") ? json.getInt("PosicionListaDeEspera") : 0;
				seatName = json.getString("nombrePlaza");
			}
			// When the key is absent, allowsWaitingList keeps its previous value, false on a fresh
			// object.
			if (json.has("PermiteListaDeEspera"))
				allowsWaitingList = json.getBoolean("PermiteListaDeEspera");
			// The installation id always comes from the app configuration, not from the JSON.
			this.installationId = AppConfig.installationId;
			// Default the icon colour to opaque black
			if (iconColor == 0)
				iconColor = Color.BLACK;
		} catch (Exception e) {
		}
	}
}
