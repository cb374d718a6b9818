/*
 * Turns a push payload or a Parcel into a PLAIN or URL notification, and writes it back to a
 * Parcel. The Bundle path reads the JSON string under "p", whose short keys hold the value,
 * sender, sound and type. It then parses the value string again as JSON to get the force-sync and
 * alert-title settings. Both factory methods pick the subclass from the type ordinal. Parcelling
 * writes that ordinal first, then the shared fields, then whatever the subclass adds in
 * onWriteToParcel, and reading must consume them in exactly that order.
 */
package com.galdaro.mas.android.library.v3.model.notification;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MASNotification implements Parcelable {
	
	public static final String LOGTAG = "MASNotification";
	
	/**
	 * The ordinals are the wire values: "t" in the payload and the first int of a parcel both
	 * index this enum, so reordering or inserting constants changes which subclass is built.
	 */
	public static enum TYPE {PLAIN, URL};
	
	String message;
	TYPE type;
	String value;
	int senderId;
	boolean sound;
	
	/**
	 * Parsed form of value. It stays null when value is not a JSON object, and it is never
	 * parcelled, so unparcelled notifications also have it null.
	 */
	JSONObject jsonValues;
	int forceSync;
	String alertTitle;
	
	
	protected MASNotification(Bundle data) throws JSONException {

		String payload = data.getString("p");

		JSONObject jsonData = new JSONObject(payload);
		
		//Extraemos y parseamos los datos de la notificacion
		try { 
			this.message = data.getString("message"); 
		} catch (Exception ignored) {
			this.message = "";
		}
		try { 
			this.value = jsonData.getString("v"); 
		} catch (Exception ignored){ 
			this.value = ""; 
		}
		try { 
			this.senderId = jsonData.getInt("n"); 
		} catch (Exception ignored) { 
			this.senderId = -1; 
		}
		try { 
			// Sound is on only for the exact string "1"; a missing key or any other value leaves
			// it false.
			this.sound = jsonData.getString("s").equals("1");
		} catch (Exception ignored){ 
			this.sound = false; 
		}
		
		if (jsonData.has("t")) {
			int typeInt = jsonData.getInt("t");
			// Example: with two types, t = 2 or t = -1 throws JSONException instead of indexing
			// out of bounds, and a missing t gives PLAIN.
			if (typeInt < 0 || typeInt >= TYPE.values().length) {
				throw new JSONException("Notification type " + typeInt + " not recognized");
			}
			this.type = TYPE.values()[ typeInt ];
		} else {
			//Make plain type the default, if nothing is set
			this.type = TYPE.PLAIN;
		}
		
		//Set the forceSync value and alertTitle values
		try {
			// If value is empty or not JSON, the catch sets forceSync to 0 and alertTitle to null.
			// For example, v = {"force_sync":1} gives forceSync 1 and a null alertTitle.
			jsonValues = new JSONObject(this.value);
			forceSync = jsonValues.has("force_sync") ? jsonValues.getInt("force_sync") : 0;
			alertTitle = jsonValues.has("alert_view_title") ? jsonValues.getString("alert_view_title") : null;
		} catch ( JSONException e ) {
			forceSync = 0;
			alertTitle = null;
		}
		
	}
	
	protected MASNotification(Parcel in, int type) {
		readFromParcel(in, type);
	}

	
	public String getMessage() {
		return message;
	}

	
	public TYPE getType() {
		return type;
	}

	
	public String getValue() {
		return value;
	}

	
	public int getSenderId() {
		return senderId;
	}
	
	
	public boolean isSound() {
		return sound;
	}

	
	public int getForceSync() {
		return forceSync;
	}
	
	
	public String getAlertTitle() {
		return alertTitle;
	}
	
	
	public abstract void performDefaultAction(Activity a);
	
	
	
	// Parcelable implementation
	
	@Override
	public int describeContents() {
		return 0;
	}

	protected void readFromParcel(Parcel in, int type){
		// The type comes from the subclass constructor, because createNewNotification has already
		// consumed the leading type int from the parcel.
		this.type = TYPE.values()[type];
		
		message = in.readString();
		value = in.readString();
		senderId = in.readInt();
		sound = in.readByte() != 0;
		forceSync = in.readInt();
		alertTitle = in.readString();
		
		onReadFromParcel(in);
	}
	
	/**
	 * Override readFromParcel method in order to implement more complex things.
	 * The basic fields have already been read from the parcel by {@link #readFromParcel(Parcel, int)} method.
	 * @param in
	 */
	public abstract void onReadFromParcel(Parcel in);
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type ordinal goes first so that createNewNotification(Parcel) can choose the
		// subclass before the fields are read.
		dest.writeInt(type.ordinal());
		dest.writeString(message);
		dest.writeString(value);
		dest.writeInt(senderId);
		dest.writeByte((byte) (sound ? 1 : 0));
		dest.writeInt(forceSync);
		dest.writeString(alertTitle);
		
		onWriteToParcel(dest, flags);
	};
	
	
	 /**
	  * Override writeToParcel in order to save any more relevant information from the class.<br>
	  * Basic information has been already written by {@link #writeToParcel(Parcel, int)}.
	 * @param dest
	 * @param flags
	 */
	public abstract void onWriteToParcel(Parcel dest, int flags);


	/**
	 * Unparcelling delegates to the Parcel factory, which returns null for an unknown type
	 * ordinal.
	 */
	public static final Parcelable.Creator<MASNotification> CREATOR = new Parcelable.Creator<MASNotification>() {

		@Override
		public MASNotification createFromParcel(Parcel source) {
			
			return createNewNotification(source); 
		}

		@Override
		public MASNotification[] newArray(int size) {
			return new MASNotification[size];
		}
	};
	
	
	
	/**
	 * Creation of different type of notifications from the remote notification payload.
	 * @param notificationExtras
	 */
	public static MASNotification createNewNotification(Bundle notificationExtras) {
		
		MASNotification notification = null;
		
		try {
			// Any JSONException here or from a subclass constructor ends in a logged error and a
			// null result. One example is a URL notification missing open_url.
			JSONObject payload = new JSONObject(notificationExtras.getString("p"));
			
			//Creating the appropriate notification type based on the value specified in payload
			if (payload.has("t") && (payload.getInt("t") < 0 || payload.getInt("t") >= TYPE.values().length)) {
				Log.e(LOGTAG, "Notification type + " + payload.getInt("t") + " not recognized");
				notification = null;
			} else if (payload.has("t")) {
				switch (TYPE.values()[payload.getInt("t")]) {
				case PLAIN:
					notification = new PlainNotification(notificationExtras);
					break;
					
				case URL:
					notification = new URLNotification(notificationExtras);
					break;
					
				default:
					Log.e(LOGTAG, "Notification type + " + payload.getInt("t") + " not recognized");
					notification = null;
					break;
				}
			} else {
				// A payload with no "t" key defaults to a plain notification, matching the default
				// in the base constructor.
				notification = new PlainNotification(notificationExtras);
			}
			
		} catch (JSONException e) {
			Log.e(LOGTAG, "Bad notification format, error parsing JSON from payload");
			notification = null;
		}
		
		return notification;
	}
	
	/**
	 * This will create a new notification from a parcel in order to use this object in Intents for example.
	 * @param parcel
	 */
	public static MASNotification createNewNotification(Parcel parcel) {
		
		MASNotification notification = null;
		
		//Obtain notification type to know how to retrieve information about notification
		int typeInt = parcel.readInt();
		
		// An out-of-range ordinal returns null before anything else is read from the parcel.
		if (typeInt < 0 || typeInt >= TYPE.values().length) {
			Log.e(LOGTAG, "Notification type + " + typeInt + " not recognized");
			return null;
		}
		
		switch (MASNotification.TYPE.values()[typeInt]) {
		case PLAIN:
			notification = new PlainNotification(parcel);
			break;
			
		case URL:
			notification = new URLNotification(parcel);
			break;

		default:
			Log.e(LOGTAG, "Notification type + " + TYPE.values()[parcel.readInt()] + " not recognized");
			return null;
		}
		
		return notification;
	}

	
}
