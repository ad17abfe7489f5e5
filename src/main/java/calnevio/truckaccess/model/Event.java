/*
 * Holds one state change of a step (etapeId) with its date, time, label and JSON infos. It can
 * travel between Android components as a Parcelable, be written into an XML DOM under a caller's
 * root element, and be formatted for display. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, so the two must change together. Date and time are strings in
 * dd/MM/yyyy and HH:mm:ss, as the two-argument constructor sets them and formatDisplayDate expects
 * them.
 */
package calnevio.truckaccess.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Event implements Parcelable {

    public enum ForceStatus {
        // On a defini l'enum avec aucun etat force, etat force temporaire, etat force definitif,
        //  et un etat pour specifier un evenement different
        NotForced,
        ForceTemp,
        ForceNotTemp,
        ForceCustomEventNotTemp
    }

    public int eventId;
    public String code;
    public String etapeId;
	public String state;
	public String date;
	public String time;
	public String label;
	public String infos;
	/**
	 * Stored as 1 or 0 in a Parcel, since it is written with writeInt.
	 */
	public boolean active = false;


	/**
	 * code is not set here and stays null; writeString accepts null, so it round-trips through a
	 * Parcel as null.
	 */
	public Event(int eventId, String etapeId, String state, String date,
                 String time, String label, String infos, boolean active) {
		this.eventId = eventId;
        this.etapeId = etapeId;
		this.state = state;
		this.date = date;
		this.time = time;
		this.label = label;
		this.infos = infos;
		this.active = active;
	}

	/** Constructeur par recopie */
	public Event(Parcel src) {
		eventId = src.readInt();
		code = src.readString();
        etapeId = src.readString();
        state = src.readString();
		date = src.readString();
		time = src.readString();
		label = src.readString();
		infos = src.readString();
		// Only 1 means true, matching the 1/0 written in writeToParcel.
		active = src.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(eventId);
		dest.writeString(code);
        dest.writeString(etapeId);
        dest.writeString(state);
		dest.writeString(date);
		dest.writeString(time);
		dest.writeString(label);
		dest.writeString(infos);
		dest.writeInt((active == true) ? 1 : 0);
	}

	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		public Event createFromParcel(Parcel parcel) {
			return new Event(parcel);
		}

		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

    /**
     * Builds an unsaved event stamped with the device's current date and time; eventId stays 0, so
     * isCached returns true, and code, label and infos stay null.
     */
    public Event(String etapeId, String state) {
        // Dates utilisees dans le formatage du xml d'evenements
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String currentDateStringFormat = sdf.format(new Date());
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
        String currentTimeStringFormat = sdf2.format(new Date());

        this.etapeId = etapeId;
        this.state = state;
        this.date = currentDateStringFormat;
        this.time = currentTimeStringFormat;
    }

    /**
     * True for an event held only in memory, with no table_evt row yet (eventId 0, or -1 when the
     * insert failed). active is the TEMP flag of a stored event.
     */
    public boolean isCached() {
        return eventId <= 0;
    }

    /**
     *  @return boolean true si etat valide, false sinon
     */
    public boolean isValidState() {
        boolean res = false;
        try {
            int event = Integer.parseInt(state);
            // Valid states are the integers 0 to 4 inclusive: "3" passes, while "5", "-1", "abc"
            // or null fail, null and text through the NumberFormatException.
            if ((event >= 0) && (event <= 4)) {
                res = true;
            }
        } catch (NumberFormatException e) {
            res = false;
        }
        return res;
    }

    private void appendTextElement(Document doc, Element parent, String name, String text) {
        Element elmt = doc.createElement(name);
        elmt.appendChild(doc.createTextNode(text));
        parent.appendChild(elmt);
    }

    /**
     * Turns each JSON key into a child element named after it: nested objects recurse, strings
     * become text, and other values such as numbers, booleans or arrays become their
     * String.valueOf text. A JSONException stops the loop after logging and keeps the elements
     * already added.
     */
    private void appendJsonElements(Document doc, Element parent, JSONObject json) {

        try {
            for (Iterator<String> iter=json.keys(); iter.hasNext(); ) {
                String name = iter.next();
                Object value = json.get(name);
                Element child = doc.createElement(name);
                parent.appendChild(child);
                if (value instanceof JSONObject) {
                    appendJsonElements(doc, child, (JSONObject)value);
                }
                else if (value instanceof String) {
                    child.appendChild(doc.createTextNode((String)value));
                }
                else {
                    child.appendChild(doc.createTextNode(String.valueOf(value)));
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Remplit le document xml dom passe en parametre avec les informations
     * correspondantes a cet evenement.
     * @param doc document xml a completer
     */
    public void appendXml(Document doc, Element root) {
        // Concatenation turns the int id into element text.
        appendTextElement(doc, root, "ID", eventId + "");
        appendTextElement(doc, root, "ET_ID", etapeId);
        appendTextElement(doc, root, "EVT_DATE", date);
        appendTextElement(doc, root, "EVT_HEURE", time);
        appendTextElement(doc, root, "EVT_ETAT", state);
        try {
            Element infosElmt = doc.createElement("EVT_INFOS");
            // EVT_INFOS is attached only when infos is non-null and parses as a JSON object;
            // otherwise the created element is dropped and the XML has no infos.
            if (infos != null) {
                JSONObject infosObj = new JSONObject(infos);
                appendJsonElements(doc, infosElmt, infosObj);
                root.appendChild(infosElmt);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Formate la date en sa representation displayable
     * @return date/heure sous forme de string
     */
    public String formatDisplayDate() {
        // Stays "-" when the date, or for today the time, fails to parse.
        String result = "-";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date d = sdf.parse(date);
            // Today's events show only the time: "14:05:30" parsed with HH:mm ignores the seconds
            // and becomes "14h05". Other days show only day and month.
            if (DateUtils.isToday(d.getTime())) {
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
                Date timeDate = sdfTime.parse(time);
                result = new SimpleDateFormat("HH'h'mm").format(timeDate);
            }
            else {
                result = new SimpleDateFormat("dd/MM").format(d);
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
