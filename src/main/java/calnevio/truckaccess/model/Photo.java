/*
 * Carries one photo row (its id, step and order identifiers, file path and pending flag) between
 * Android components as a Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package calnevio.truckaccess.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of table_photo linked to a step. pending marks a photo taken in the current scenario and
 * not yet committed (state NO_TEMP): it may still be deleted when the scenario is dropped.
 */
public class Photo implements Parcelable {
	public int id;
	public String etapeId;
	public String commandeId;
	public String path;
	public boolean pending = false;

	public Photo(int id, String etapeId, String commandeId, String path) {
		this(id, etapeId, commandeId, path, false);
	}

	public Photo(int id, String etapeId, String commandeId, String path, boolean pending) {
		this.id = id;
		this.etapeId = etapeId;
		this.commandeId = commandeId;
		this.path = path;
		this.pending = pending;
	}

	/** Reads the fields in the order writeToParcel writes them. */
	public Photo(Parcel src) {
		id = src.readInt();
		etapeId = src.readString();
		commandeId = src.readString();
		path = src.readString();
		// The flag travels as an int, 1 for pending and 0 otherwise, and any value other than 1
		// reads back as not pending.
		pending = src.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(etapeId);
		dest.writeString(commandeId);
		dest.writeString(path);
		dest.writeInt(pending ? 1 : 0);
	}

	/**
	 * Android calls CREATOR to rebuild single photos and photo arrays from a parcel.
	 */
	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
		public Photo createFromParcel(Parcel parcel) {
			return new Photo(parcel);
		}

		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};
}
