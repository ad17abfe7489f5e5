/*
 * Address wraps a string-keyed field map that can pass through an Android Parcel, be looked up by
 * name and be sorted by its ADR_ONU field. resolve returns the stored value for a name, and it
 * adds any name not yet in the map as an empty entry, so the map grows as it is queried.
 */
package calnevio.truckaccess.model;

import android.os.Parcel;
import android.os.Parcelable;

import calnevio.truckaccess.tools.LayoutInflater2;

import java.util.HashMap;
import java.util.Map;

public class Address implements Parcelable, StringResolver, Comparable {
	
    HashMap<String, String> values;
    
    /**
     * Entries are copied one by one into a new map, so later puts into the caller's map do not
     * reach this address.
     */
    public Address(HashMap<String, String> values) {
        this.values = new HashMap<String, String>();
        for(Map.Entry<String, String> entry : values.entrySet()) {
        	String k = entry.getKey();
        	String v = entry.getValue();
            this.values.put(k, v);
        }
    }
    
    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>()
    {
        public Address createFromParcel(Parcel in)
        {
            return new Address(in);
        }

        public Address[] newArray(int size)
        {
            return new Address[size];
        }
    };

    public Address(Parcel in)
    {
        this.values = (HashMap<String, String>)in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(values);
    }

	@Override
	public int compareTo(Object arg0) {
		// A non-Address argument throws ClassCastException, and a missing ADR_ONU on this side
		// throws NullPointerException.
		String right = ((Address)arg0).values.get("ADR_ONU");
		return this.values.get("ADR_ONU").compareTo(right);
	}

	@Override
	public String resolve(String name) {
		String s = "";
		if(name == null) return "";
		boolean toFill = true;
		if(values.containsKey(name)) {
			s = values.get(name);
			if(s == null) s = "";
			toFill = false; // already filled, except if null
		}
		
		if(toFill) {
			// initialize the entry
			values.put(name, s);
		}
		
		return s;
	}

	public int getIconResource(String name) {
		if(name == null) return 0;
		return LayoutInflater2.resolveDrawable(name);
	}
}
