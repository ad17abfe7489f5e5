/*
 * ScannedItem records one barcode for a step and order, with its scan timestamp. It also carries a
 * zero-date flag for rows stamped 0000-00-00 00:00:00 and a checked flag set while building
 * display lists. It travels through Parcels field by field and can be built from a database row
 * map.
 */
package calnevio.truckaccess.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ScannedItem implements Parcelable {
	private int id;
	private String etId;
	private String commandeId;
	private String cb;
	private String dateTime;
	private boolean zeroDate;
	private boolean checked;

	public ScannedItem(int id, String etId, String commandeId, String cb,
			String dateTime, boolean zeroDate) {
		this.id = id;
		this.etId = etId;
		this.commandeId = commandeId;
		this.cb = cb;
		this.dateTime = dateTime;
		this.zeroDate = zeroDate;
	}

	private ScannedItem(Parcel in) {
		// The read order must mirror writeToParcel exactly: one int, four strings, then two bytes
		// for the flags.
		this.id = in.readInt();
		this.etId = in.readString();
		this.commandeId = in.readString();
		this.cb = in.readString();
		this.dateTime = in.readString();
		this.zeroDate = in.readByte() != 0;
		this.checked = in.readByte() != 0;
	}

	public int getId() {
		return id;
	}

	public String getCb() {
		return cb;
	}

	public String getCommandeId() {
		return commandeId;
	}
	
	/**
	 * The date is parsed on each call. A string that fails to parse yields the current time, so
	 * such items sort as the newest.
	 */
	public Date getDate() {
		Date ret;
		try {
			ret = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateTime);
		} catch (ParseException e) {
			ret = new Date();
			e.printStackTrace();
		}
		return ret;
	}
	
	public String getDateString() {
		return dateTime;
	}
	
	public boolean isZeroDate() {
		return zeroDate;
	}

	/**
	 * Neither constructor sets this flag, so it starts false until Delivery.getEntries pairs the
	 * scan with a zero-date entry.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}
	
	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeInt(id);
    	out.writeString(etId);
    	out.writeString(commandeId);
    	out.writeString(cb);
    	out.writeString(dateTime);
    	out.writeByte((byte) (zeroDate ? 1 : 0));
    	out.writeByte((byte) (checked ? 1 : 0));
    }

    public static final Parcelable.Creator<ScannedItem> CREATOR
            = new Parcelable.Creator<ScannedItem>() {
        public ScannedItem createFromParcel(Parcel in) {
            return new ScannedItem(in);
        }

        public ScannedItem[] newArray(int size) {
            return new ScannedItem[size];
        }
    };

	/**
	 * The id is always 0 here. The zero-date flag is true only for an exact match of the all-zero
	 * timestamp string.
	 */
	public static ScannedItem fromMap(HashMap<String, String> map) {
		return new ScannedItem(0, map.get("ET_ID"), map.get("CB_ET_ID_COMMANDE"), map.get("CB_CB"), map.get("CB_DATEHEURE"), "0000-00-00 00:00:00".equals(map.get("CB_DATEHEURE")));
	}
}
