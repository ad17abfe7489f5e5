/*
 * Models one planning stop as two string maps (`values`, and `secondaryValues` reached through a
 * "CHLIB" prefix) plus per-stop lists of scanned items, photos, events and merchandise. A stop can
 * also act as a group: once sub-stops are merged in, it mirrors one sub's maps, and most
 * operations loop over `countSubEtapes()` and `getSubEtape(i)`, which yield the stop itself when
 * it has no subs. State changes go through `recordChange`, which writes or updates event rows in
 * `LocalDbManager`, replaces the in-memory `Event` objects and schedules a sync. `resolve` turns
 * keys into display strings and stores most results back into the maps; the derived state is kept
 * under `ET_ETAT_CACHE`, which each event change removes. Instances cross component boundaries as
 * Parcelables, and `copy()` reuses that path.
 */
package calnevio.truckaccess.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import calnevio.truckaccess.R;
import calnevio.truckaccess.TruckAccessMobileApplication;
import calnevio.truckaccess.activities.BaseActivity;
import calnevio.truckaccess.activities.DetailEtape;
import calnevio.truckaccess.activities.Planning;
import calnevio.truckaccess.activities.SaisieEtapeActivity;
import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.service.TruckAccessService;
import calnevio.truckaccess.tools.AppConfig;
import calnevio.truckaccess.tools.CommonDataLoader;
import calnevio.truckaccess.tools.CustomDialog;
import calnevio.truckaccess.tools.EventTable;
import calnevio.truckaccess.tools.LayoutInflater2;
import calnevio.truckaccess.tools.ModelManager;
import calnevio.truckaccess.tools.PreferenceStore;
import calnevio.truckaccess.tools.Questionnaire;
import calnevio.truckaccess.tools.RuleConfig;
import calnevio.truckaccess.tools.ScenarioCache;
import calnevio.truckaccess.tools.ScenarioConditions;
import calnevio.truckaccess.tools.ScenarioDialogActivity;
import calnevio.truckaccess.tools.UserManager;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the raw `Comparable`, so `compareTo` casts its argument to `Etape` and
 * `sortSubEtapes` relies on every element being an `Etape`.
 */
public class Etape implements Parcelable, StringResolver, DataSource, Comparable
{
    /**
     * Set to `this` by both constructors and to the group by `mergeEtape`/`setSubEtapes`;
     * `needsSending()` is true when it points to another `Etape` that is not a `Group`.
     */
    private Etape parentEtape;
	/**
	 * Primary field map read by `resolve`; `resolve` also writes derived results here, so its
	 * contents grow with use.
	 */
	HashMap<String, String> values;
    /**
     * Secondary field map, selected by `resolve` and `replaceValue` when a key starts with "CHLIB"
     * followed by one separator character.
     */
    HashMap<String, String> secondaryValues;
	public String relativeDateLabel = null;

    /**
     * Returns a Parcel round-trip copy through `copy()`, so the maps and lists are rebuilt rather
     * than shared as with `Object.clone`.
     */
    @Override
    public Object clone()
    {
        return copy();
    }

    /**
     * Scanned items of this stop; in a group, scans are written to each sub's own list, and the
     * group's list is only adopted by `mergeEtape`.
     */
    public List<ScannedItem> bilans;
	public List<Photo> links;
	public List<Event> groups;
    public List<Merchandise> massifMarchandises;

    /**
     * Empty for a plain stop; non-empty makes this a group, and `hasSubEtapes()` checks exactly
     * that.
     */
    private ArrayList<Etape> subEtapes = new ArrayList<>();
    /**
     * Starts true so the first `getMassifMarchandises()` call on a group builds the cache;
     * `mergeEtape` sets it again after each new sub.
     */
    private boolean       marchandisesDirty = true;
    private ArrayList<Merchandise> marchandisesCache;

    /**
     * When true, the state-changing methods (`recordChange`, the two checked-flag setters and
     * `setChauffeur`) return before touching memory or the database.
     */
    private boolean readOnly = false;
    public boolean isChildEtape = false;

    public boolean marked = false;
    /**
     * Restored from the parcel's `needsSending()` flag, so a copied child stop still reports
     * `needsSending()` even though its `parentEtape` is reset to itself.
     */
    private boolean forceSend = false;
    private boolean flagged = false;

    /**
     * Reads fields in exactly the order `writeToParcel` writes them; adding or moving a field in
     * one method requires the same change in the other.
     */
    public Etape(Parcel in)
    {
        values = (HashMap<String, String>) in.readSerializable();
        secondaryValues = (HashMap<String, String>) in.readSerializable();
        readOnly = (in.readInt() == 1);
        bilans = new ArrayList<ScannedItem>();
        links = new ArrayList<Photo>();
        groups = new ArrayList<Event>();
        massifMarchandises = new ArrayList<Merchandise>();
        subEtapes = new ArrayList<Etape>();

        in.readTypedList(bilans, ScannedItem.CREATOR);
        in.readTypedList(links, Photo.CREATOR);
        in.readTypedList(groups, Event.CREATOR);
        in.readTypedList(massifMarchandises, Merchandise.CREATOR);
        // Sub-stops are rebuilt through `CREATOR` recursively, so each restored sub first has
        // `parentEtape` pointing to itself.
        in.readTypedList(subEtapes, Etape.CREATOR);

        forceSend = (in.readInt() == 1);
        marked = (in.readInt() == 1);

        isChildEtape = false;

        // A restored group takes its maps from its first sub, as `mergeEtape` does, and drops the
        // cached state and count so they are computed again from the restored events.
        if (subEtapes.size() > 0)
        {
            values = (HashMap<String, String>) subEtapes.get(0).values.clone();
            secondaryValues = (HashMap<String, String>) subEtapes.get(0).secondaryValues.clone();

            values.remove("ET_ETAT_CACHE");
            values.remove("ET_FORM_MASSIF_COUNT");

            // Parent links are not part of the parcel, so they are re-established here; without
            // this, `needsSending()` on each sub would rely on `forceSend` alone.
            for (Etape e : subEtapes) {
                e.setParent(this);
                e.isChildEtape = true;
            }
        }

        // Set last, so a restored group is its own parent; only the subs linked above point
        // elsewhere.
        parentEtape = this;
    }

    /**
     * Copies each entry into a fresh map, so later writes from `resolve` or `putValue` do not
     * reach the caller's map.
     */
    public Etape(HashMap<String,String> aData)
	{
        values = new HashMap<>();

        for (Map.Entry<String, String> entry : aData.entrySet())
        {
            String key   = entry.getKey();
            String value = entry.getValue();

            values.put(key, value);
        }

        secondaryValues = new HashMap<>();

		bilans = new ArrayList<>();
		links = new ArrayList<>();
		groups = new ArrayList<>();
        massifMarchandises = new ArrayList<>();
        subEtapes = new ArrayList<>();

        parentEtape = this;
	}

    public void setReadOnly(boolean value)
    {
        readOnly = value;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void putSecondaryValue(String key, String value)
    {
        secondaryValues.put(key, value);
    }

    /**
     * Writes `needsSending()` rather than `forceSend`, so the child status survives a copy.
     * `parentEtape`, `isChildEtape`, `flagged` and `relativeDateLabel` are not written and take
     * their defaults on the reading side.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(values);
        out.writeSerializable(secondaryValues);
        out.writeInt(readOnly?1:0);
        out.writeTypedList(bilans);
        out.writeTypedList(links);
        out.writeTypedList(groups);
        out.writeTypedList(massifMarchandises);
        out.writeTypedList(subEtapes);
        out.writeInt(needsSending()?1:0);
        out.writeInt(marked?1:0);
    }

    /**
     * Builds a sort key for each side. When `ET_ORDRE_PLANIF` is non-empty, a 10-character
     * `ET_DATE` in DD/MM/YYYY form becomes YYYYMMDD with the order string appended; otherwise the
     * key is `ET_GRP_MASSIF`. The two keys are then compared as strings.
     */
    @Override
    public int compareTo(Object object) {
        String objectLastGroupRefDate = "";
        String thisLastGroupRefDate = "";

        String etatOrder = "";



        etatOrder = ((Etape)object).values.get("ET_ORDRE_PLANIF");
        if (etatOrder != null && ! "".equals(etatOrder)) {
            objectLastGroupRefDate = ((Etape) object).values.get("ET_DATE");
            // Only a value of exactly 10 characters is rearranged; any other length is used as
            // stored, with no order suffix.
            if ( (!"".equals(objectLastGroupRefDate)) && objectLastGroupRefDate.length()==10) {
                objectLastGroupRefDate = objectLastGroupRefDate.substring(6) + objectLastGroupRefDate.substring(3, 5) + objectLastGroupRefDate.substring(0, 2) + etatOrder;
            }

        }
        else  {
            objectLastGroupRefDate = ((Etape)object).values.get("ET_GRP_MASSIF");

        }


        etatOrder = values.get("ET_ORDRE_PLANIF");

        if (etatOrder != null && ! "".equals(etatOrder)) {
            thisLastGroupRefDate = values.get("ET_DATE");

            if ( (!"".equals(thisLastGroupRefDate)) && thisLastGroupRefDate.length()==10) {
                thisLastGroupRefDate = thisLastGroupRefDate.substring(6) + thisLastGroupRefDate.substring(3, 5) + thisLastGroupRefDate.substring(0, 2) + etatOrder;
            }
        }
        else  {
            thisLastGroupRefDate = this.values.get("ET_GRP_MASSIF");
        }

        // Plain string comparison: with equal dates, order "10" gives "...10", which sorts before
        // "...9" because '1' < '9'.
        return thisLastGroupRefDate.compareTo(objectLastGroupRefDate);
    }
	
	public static final Parcelable.Creator<Etape> CREATOR = new Parcelable.Creator<Etape>() {
		public Etape createFromParcel(Parcel in) {
			return new Etape(in);
		}

		public Etape[] newArray(int size) {
			return new Etape[size];
		}
	};

    /**
     * Loaded on first use by `getModele()` and bound to this stop through `setRecord`, then reused
     * for the life of the instance.
     */
    private RuleConfig modeleEtape;

    private RuleConfig getModele()
    {
        if (modeleEtape ==null)
        {
            modeleEtape = ModelManager.loadModelConfig(TruckAccessMobileApplication.getAppContext(), ModelManager.ModelType.fromKey("MODELE_ETAPE"));
            modeleEtape.setRecord(this);
        }

        return modeleEtape;
    }

    // ---------------- METHODS -----------------------

    public void setEtatFromWebChecked(String state)
    {
        // Sets the flag on each sub, or on this stop when it has none, both in memory and in the
        // `table_etapes` row selected by that sub's `ET_ID_WEB`; a group's own map is not updated
        // here.
        if (readOnly) {
            return;
        }
        LocalDbManager dbProv = LocalDbManager.getHelper();

        for (int i = 0; i < countSubEtapes(); i++)
        {
            Etape et = getSubEtape(i);

            et.values.remove("ET_ETAT_FROM_WEB_CHECKED");
            et.values.put("ET_ETAT_FROM_WEB_CHECKED", state);

            String f = "table_etapes";

            String sel1 = "ET_ID_WEB";

            // Calls `toString()` on the map value, so each sub must already hold `ET_ID_WEB` in
            // `values`.
            String selArg1 = String.valueOf((et.values.get("ET_ID_WEB")).toString());

            dbProv.updateField(f, "ET_ETAT_FROM_WEB_CHECKED", sel1, selArg1, state);
        }
    }

    public void setEtatPlanningChecked(String state)
    {
        if (readOnly) {
            return;
        }
        LocalDbManager dbProv = LocalDbManager.getHelper();

        // Updates the group's own map first; `replaceValue` changes the key only when it already
        // exists.
        replaceValue("ET_ETAT_PLANNING_CHECKED", state);

        for (int i = 0; i < countSubEtapes(); i++)
        {
            Etape et = getSubEtape(i);

            et.values.remove("ET_ETAT_PLANNING_CHECKED");
            et.values.put("ET_ETAT_PLANNING_CHECKED", state);

            // Database rows are matched on the sub's "ID" value, not on `ET_ID_WEB` as in the
            // method above.
            dbProv.setEtapePlanningChecked(et.resolve("ID"), state);
        }
    }

	/**
	 * `ForceCustomEventNotTemp` turns off the search for an existing event, so each call adds a
	 * new event row instead of updating one.
	 */
	public void applyChange(String etat, ScenarioDialogActivity scenarioActivity, String customEventParameters)
	{
        recordChange(etat, false, null, customEventParameters, scenarioActivity, Event.ForceStatus.ForceCustomEventNotTemp);
	}

    /**
     * The position number becomes the state string, and `isPosition` makes `recordChange` write it
     * into `ET_ETAT` and reuse an active event of that same state.
     */
    public void applyChangeAt(int position, ScenarioDialogActivity scenarioActivity)
    {
        applyChangeWithDefaults("" + position, true, null, null, scenarioActivity);
    }

    /**
     * Same as `applyChangeAt` without a scenario, so no scenario answers are merged into the
     * payload.
     */
    public void applyStateAt(int position)
    {
        applyChangeWithDefaults("" + position, true, null, null, null);
    }

	public void applyState(String etat)
	{
        applyChangeWithDefaults(etat, false, null, null, null);
	}

    public void applyChangeForced(String etat, ScenarioDialogActivity scenarioActivity, Event.ForceStatus forceStatus)
    {
        recordChange(etat, false, null, null, scenarioActivity, forceStatus);
    }

    /**
     * The text becomes the event payload; `setChauffeur` uses this path with a JSON string.
     */
    public void applyChangeWithText(String etat, String text)
    {
        applyChangeWithDefaults(etat, false, text, null, null);
    }

    /**
     * Shared entry for the non-forced variants; `NotForced` lets `recordChange` decide about
     * caching from the stop's own situation.
     */
    protected void applyChangeWithDefaults(String etat, boolean isPosition, String text, String customEventParameters, ScenarioDialogActivity scenarioActivity) {
        recordChange(etat, isPosition, text, customEventParameters, scenarioActivity, Event.ForceStatus.NotForced);
    }

    /**
     * Adds "phone" and/or "imei" only when the matching config flag is on; without the phone-state
     * permission the value is an empty string, not absent.
     */
    private JSONObject buildDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        TelephonyManager tMgr = (TelephonyManager)TruckAccessMobileApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (AppConfig.getInstance().isEvtPhoneNumber()) {
            String phoneNumber = "";
            if (ActivityCompat.checkSelfPermission(TruckAccessMobileApplication.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                phoneNumber = tMgr.getLine1Number();
            }
            try { deviceInfo.put("phone", phoneNumber); } catch (JSONException e) { e.printStackTrace(); }
        }

        if (AppConfig.getInstance().isEvtImei()) {
            String imei = "";
            if (ActivityCompat.checkSelfPermission(TruckAccessMobileApplication.getAppContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                imei = tMgr.getDeviceId();
            }
            try { deviceInfo.put("imei", imei); } catch (JSONException e) { e.printStackTrace(); }
        }
        return deviceInfo;
    }

    /**
     * Leaves the input unchanged when there is nothing to add, or when it is not a JSON object.
     * Device keys overwrite payload keys of the same name.
     */
    private String mergeJson(JSONObject deviceInfo, String jsonString) {
        if (deviceInfo.length() > 0) {
            try {
                JSONObject data = new JSONObject(jsonString);
                Iterator<String> iter = deviceInfo.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    data.put(key, deviceInfo.get(key));
                }
                jsonString = data.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonString;
    }

    /**
     * Adds the device keys into the given object itself, then serialises it; with no device info
     * this is just `json.toString()`.
     */
    private String mergeJsonObjects(JSONObject deviceInfo, JSONObject json) {
        if (deviceInfo.length() > 0) {
            Iterator<String> iter = deviceInfo.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    json.put(key, deviceInfo.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json.toString();
    }

    /**
     * Writes one event per affected sub, or a single group event in temp mode, then refreshes the
     * in-memory event lists and schedules a sync. A group has `hasSubEtapes()`, so the loop runs
     * over its subs; a plain stop runs once on itself.
     */
    @SuppressLint("HardwareIds")
    protected void recordChange(String etat, boolean isPosition, String text, String customEventParameters, ScenarioDialogActivity scenarioActivity, Event.ForceStatus forceStatus)
    {
        if (readOnly) {
            return;
        }

        String scenarioName = scenarioActivity != null ? scenarioActivity.getScenarioName() : null;
        String groupRef = null;
        // Drops the XPath snapshot so the next "xpath:" lookup in `resolve` rebuilds it from the
        // updated events.
        xmlDocument = null;
        PreferenceStore.putSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.BOOLEAN, "ETAPE_CHANGED", String.valueOf(true));

        JSONObject deviceInfo = buildDeviceInfo();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String currentDate = sdf.format(new Date());

        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
        String currentHour = sdf2.format(new Date());

        LocalDbManager databaseHelper = LocalDbManager.getHelper();

        boolean isCached = false;
        boolean massif = false;
        boolean isStateChange = true;

        // Temp mode marks the rows as cached; on a group it also switches to one shared event
        // carrying the group reference and no web id.
        if (forceStatus == Event.ForceStatus.ForceTemp) {
            isCached = true;

            if (hasSubEtapes()) {
                groupRef = resolve("ET_GRP_MASSIF");
                massif = true;
            }
        } else if (forceStatus == Event.ForceStatus.NotForced) {
            // Without forcing, caching applies only to a child stop with no subs, and not for
            // states "0", "1" or "4". Example: a child stop recording "2" is cached, while
            // recording "1" is not.
            if (! hasSubEtapes() && needsSending() && ! String.valueOf(0).equals(etat) && ! String.valueOf(1).equals(etat) && ! String.valueOf(4).equals(etat)) {
                isCached = true;
            }
        } else if (forceStatus == Event.ForceStatus.ForceCustomEventNotTemp) {
            isStateChange = false;
        }

        // In group temp mode only index 0 is visited, and that row stands for the whole group.
        int limit = massif ? 1 : countSubEtapes();

        for (int i = 0; i < limit; i++)  {
            Etape etape = getSubEtape(i);

            String p = "";
            // Requires `ET_ID_WEB` in each visited sub's values, even in group mode, where the id
            // is then discarded.
            String etapeWebId = String.valueOf(etape.values.get("ET_ID_WEB").toString());

            if (massif) {
                etapeWebId = null;
            }

            // Payload priority: explicit text, then the scenario's answer for this sub, then
            // device info alone, else the empty string.
            if (text != null) {
                p = mergeJson(deviceInfo, text);
            } else if (scenarioActivity != null) {
                JSONObject json = scenarioActivity.getResponseFor(etape);
                p = mergeJsonObjects(deviceInfo, json);
            } else if (deviceInfo.length() > 0) {
                p = deviceInfo.toString();
            }

            // Clearing the cached state first makes the check below work from the current event
            // list rather than a stale value.
            etape.values.remove("ET_ETAT_CACHE");

            // Pas d'évènement pour commandes déjà clôturées.
            if (etape.getState() >= 4) {
                // Subs at state 4 or above get no event at all, not even the `ET_ETAT` update
                // below.
                continue;
            }

            if (isPosition)
            {
                etape.values.remove("ET_ETAT");
                etape.values.put("ET_ETAT", String.valueOf(etat));
            }

            // A custom-event parameter on a group limits the event to subs whose own merchandise
            // contains that original id.
            if (customEventParameters != null && hasSubEtapes() && ! etape.containsMarchandiseOrig(customEventParameters)) {
                continue;
            }

            long lastId = 0;

            Event lastEvent = null;

            // Finds an event to update instead of adding one. Group temp mode uses the group's
            // first active event. A position change looks for an active event with the same state.
            // A state change takes the first active event that is not cached. Custom events search
            // for none.
            if (hasSubEtapes()) {
                if (massif) {
                    lastEvent = getActiveGroup();
                } else {
                    if (isPosition) {
                        lastEvent = etape.getActiveGroupByState(etat);
                    } else if (isStateChange) {
                        lastEvent = etape.getLastActiveGroup();
                    }
                }
            } else {
                if (isPosition) {
                    lastEvent = etape.getActiveGroupByState(etat);
                } else if (isStateChange) {
                    lastEvent = etape.getLastActiveGroup();
                }
            }

            boolean addEvent = true;
            String eventState = etat;

            if (lastEvent != null)
            {
                // On met à jour l'état de la commande avec le dernier état du groupe
                if (hasSubEtapes()) {
                    // For a group, the stored state stays that of the event being updated, so the
                    // requested `etat` does not overwrite it.
                    eventState = lastEvent.state;
                }

                // Merging answers into the event's saved scenario is skipped for cached rows,
                // which keep the new payload as built above.
                if (! isCached) {
                    try {
                        JSONObject jsonResponse = p != null && ! "".equals(p) ? new JSONObject(p) : new JSONObject();

                        JSONObject scenario = null;

                        if (lastEvent.infos != null && ! lastEvent.infos.isEmpty()) {
                            try {
                                scenario = new JSONObject(lastEvent.infos);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (scenario != null) {
                            JSONObject scenarioSave = new JSONObject();

                            if (scenario.has("name")) {
                                scenarioSave.put("name", scenario.getString("name"));
                            }

                            if (! scenario.has("responses")) {
                                scenario.put("responses", new JSONObject());
                            }

                            JSONObject responses = scenario.getJSONObject("responses");

                            // A state change keeps answers already given and only fills the
                            // scenario's global questions; a position change copies over every
                            // answer that is still blank.
                            if (! isPosition) {
                                fillResponses(responses, eventState, jsonResponse, etat);
                            } else {
                                copyResponses(responses, jsonResponse);
                            }
                            // Only "name" and "responses" are kept from the stored scenario; any
                            // other keys in it are left out of the new payload.
                            scenarioSave.put("responses", responses);

                            p = mergeJsonObjects(deviceInfo, scenarioSave);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The existing row is updated in place, so `lastId` keeps its id for the
                // replacement `Event` built below.
                addEvent = false;
                lastId = lastEvent.eventId;

                databaseHelper.updateEvent(lastId, etapeWebId, eventState, currentDate, currentHour, isPosition, p, customEventParameters, null, groupRef, isCached);

                // The old `Event` object is removed from whichever list held it: the sub's list
                // normally, the group's list in temp mode, where the web id is null.
                if (etapeWebId != null) {
                    etape.groups.remove(lastEvent);
                } else {
                    groups.remove(lastEvent);
                }
            }

            if (addEvent)
            {
                lastId = databaseHelper.addEvent(
                        etapeWebId,
                        eventState,
                        currentDate,
                        currentHour,
                        isPosition,
                        p,
                        customEventParameters,
                        null,
                        groupRef,
                        isCached);
            }

            // The id is narrowed from the database's long to the int the `Event` stores.
            Event vgc = new Event((int)lastId, etape.values.get("ET_ID_WEB"), eventState, currentDate, currentHour, customEventParameters, p, isCached);

            // In temp mode the event belongs to the group; otherwise it goes to the sub, and the
            // first sub's event is also mirrored into the group list.
            if (massif) {
                groups.add(vgc);
            } else {
                etape.groups.add(vgc);

                if (hasSubEtapes() && i == 0) {
                    groups.add(vgc);
                }
            }

            etape.values.remove("ET_ETAT_CACHE");
        }

        // After a group temp event, each sub without a non-cached active event gets its own temp
        // event, carrying the device info plus the scenario name. These subs have no subs, so the
        // nested calls cannot re-enter this block.
        if (massif && hasSubEtapes()) {
            String globalPayload = deviceInfo.toString();
            try {
                JSONObject globalPayloadjson = new JSONObject(globalPayload);
                globalPayloadjson.put("name", scenarioName);

                globalPayload = globalPayloadjson.toString();
            } catch (JSONException e) { }

            for (Etape mEtape : subEtapes) {
                if (mEtape.getLastActiveGroup() == null) {
                    mEtape.recordChange(etat, false, globalPayload, null, null, Event.ForceStatus.ForceTemp);
                }
            }
        }

        values.remove("ET_ETAT_CACHE");

        // Runs once per call after all rows are written; the nested per-sub calls above each
        // schedule their own sync as well.
        TruckAccessService.resetDatabase();
        TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), Integer.valueOf(3));
    }

    /**
     * Applies answers only for the global questions of the scenario linked to the event state. An
     * answer is written when the key is absent from the saved responses, or when the new value is
     * non-empty and the saved one is empty. Example: saved {a:"x"} with answers {a:"y", b:""}
     * keeps a as "x" and adds b as "".
     */
    private void fillResponses(JSONObject responses, String eventState, JSONObject jsonResponse, String etat) throws JSONException {
        String scenarioName = EventTable.getScenario(eventState, this);

        JSONObject scenario = ScenarioCache.getInstance().loadScenario(TruckAccessMobileApplication.getAppContext(), scenarioName);
        scenario.getJSONArray("questions");

        String globalScenarioName = EventTable.getScenario(eventState, this);
        Questionnaire questionnaire = new Questionnaire();
        questionnaire.loadByName(globalScenarioName);
        ArrayList<JSONObject> globalQuestions = questionnaire.getGlobalQuestions();

        // An answer object without "responses" counts as no answers, so nothing changes.
        JSONObject answers = jsonResponse.has("responses") ? jsonResponse.getJSONObject("responses") : new JSONObject();

        for (JSONObject question : globalQuestions) {
            String key = question.getString("key");
            if (answers.has(key)) {
                Object value = answers.get(key);
                boolean writeTo = true;

                if (value != null && ! "".equals(value)) {
                    if (responses.has(key)) {
                        Object current = responses.get(key);
                        if (current != null && ! "".equals(current)) {
                            writeTo = false;
                        }
                    }
                }
                else if (responses.has(key)) {
                    writeTo = false;
                }

                if (writeTo) {
                    responses.put(key, value);
                }
            }
        }
    }

    /**
     * Copies every answer key unless a usable value is already saved. An existing empty array or
     * empty string is replaced; any other non-null value is kept. Example: saved {a:[], b:"",
     * c:"z"} with answers {a:[1], b:"q", c:"w"} gives a:[1], b:"q", c:"z".
     */
    private void copyResponses(JSONObject responses, JSONObject jsonResponse) throws JSONException {
        JSONObject answers = jsonResponse.has("responses") ? jsonResponse.getJSONObject("responses") : new JSONObject();
        Iterator<String> keys = answers.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            boolean writeTo = true;
            if (responses.has(key)) {
                Object value = responses.get(key);
                if (value != null) {
                    if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        writeTo = array.length() == 0;
                    } else {
                        if (! (value instanceof String) || ! "".equals(value)) {
                            writeTo = false;
                        }
                    }
                }
            }

            if (writeTo) {
                responses.put(key, answers.get(key));
            }
        }
    }

    /**
     * Collects the distinct `ET_ID_COMMANDE` values of the subs, asks the database for every stop
     * id of those orders within this group reference, and adds a state "4" event row for each.
     * Only database rows are written; the in-memory events and `ET_ETAT_CACHE` are left as they
     * are.
     */
    public void closeCommandes() {
        ArrayList<String> commandes = new ArrayList<>();

        for (int i = 0; i < countSubEtapes(); i++)
        {
            Etape etape = getSubEtape(i);
            String commande = etape.resolve("ET_ID_COMMANDE");
            if (! commandes.contains(commande)) {
                commandes.add(commande);
            }
        }

        String groupRef = resolve("ET_GRP_MASSIF");

        LocalDbManager databaseHelper = LocalDbManager.getHelper();
        List<String> etapesId = databaseHelper.findEtapeIdsForCommandes(commandes, groupRef);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String currentDate = sdf.format(new Date());

        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
        String currentHour = sdf2.format(new Date());

        for (String etapeId : etapesId) {
            databaseHelper.addEvent(etapeId, "4", currentDate, currentHour, true, null, null);
        }
    }

    /**
     * True only for a user of type "AFFRETE" who is the stop's `ET_CHAUFFEUR` while the state is
     * below 2; for a group, every sub must also pass the same test on its own values.
     */
    public boolean canBeAssigned() {
        if ("AFFRETE".equals(PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_TYPE")) && isCurrentUserCorresp() && getState() < 2) {
            if (hasSubEtapes()) {
                for(Etape etape : getSubEtapes()) {
                    if (! etape.canBeAssigned()) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    public boolean isCurrentUserCorresp() {
        String userCorresp = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_CORRESP");
        // `resolve` never returns null, so this compares "" against the stored setting when no
        // driver is set.
        return resolve("ET_CHAUFFEUR").equals(userCorresp);
    }

    /**
     * Shows a cancel-only dialog when there are no users to pick from; otherwise lists
     * `CPT_CORRESP`/`CPT_LIB` pairs, and a tap assigns that driver through `setChauffeur`.
     */
    public void chooseChauffeur(final BaseActivity activity) {
        JSONArray json = UserManager.getUsersForCurrentType(activity);

        if (json == null || json.length() == 0)
        {
            CustomDialog emptyDialog = new CustomDialog(activity);
            emptyDialog.setDialogTitle(activity.getString(R.string.list_chauffeur_aucun_dialog_title));
            emptyDialog.setDialogMessage(activity.getString(R.string.list_chauffeur_aucun_dialog_body));
            emptyDialog.setPositiveButton(activity.getString(R.string.annuler), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            emptyDialog.show();

            return;
        }

        final SaisieEtapeActivity.ItemList items = new SaisieEtapeActivity.ItemList();

        try
        {
            int dataLength = json.length();

            // A JSON error on one entry stops the loop, so only the entries read before it are
            // listed.
            for (int i = 0; i < dataLength; i++)
            {
                JSONObject data = json.getJSONObject(i);

                items.addEntry(data.getString("CPT_CORRESP"), data.getString("CPT_LIB"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        ArrayAdapter<SaisieEtapeActivity.KeyValue> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_expandable_list_item_1, items);

        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(0xFFFFFFFF);

        final CustomDialog dialog = new CustomDialog(activity);
        dialog.setCustomViewWithScroll(listView, false);
        dialog.setDialogTitle(activity.getString(R.string.choisir_le_chauffeur));
        dialog.setCancelable(false);
        dialog.setPositiveButton(activity.getString(R.string.annuler), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l)
            {
                String chauffeur = items.get(position).getKey();
                String nom = items.get(position).getValue();

                // `forMobile` is true when the chosen driver is the signed-in user, and
                // `setChauffeur` writes it as "YES" or "NO".
                boolean forMobile = chauffeur.equals(PreferenceStore.getSetting(activity, PreferenceStore.STRING, "USER_CORRESP"));

                Etape.this.setChauffeur(chauffeur, nom, forMobile);
                dialog.dismiss();

                // A detail screen closes after assignment; the planning screen reloads its list
                // instead.
                if (activity instanceof DetailEtape) {
                    activity.finishWithAnimation();
                }

                if (activity instanceof Planning) {
                    ((Planning) activity).refreshEtapes();
                }
            }
        });

        dialog.show();
    }

    /**
     * Records an "EVT_AFFECTE" event whose payload carries the driver, the driver's name, the
     * for-mobile flag and the current user's correspondent, then writes the driver into each sub.
     * The state is not numeric, so `getPendingChanges` returns this event.
     */
    public void setChauffeur(String chauffeur, String nom, boolean forMobile) {
        if (readOnly) {
            return;
        }

        String userCorresp = PreferenceStore.getSetting(TruckAccessMobileApplication.getAppContext(), PreferenceStore.STRING, "USER_CORRESP");

        JSONObject json = new JSONObject();
        try {
            json.put("ET_CHAUFFEUR", chauffeur);
            json.put("ET_CHAUFFEUR_NOM", nom);
            json.put("ET_ETAT_FOR_MOBILE_CHECKED", forMobile ? "YES" : "NO");
            json.put("AQUAI_CPT_CORRESP", userCorresp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        applyChangeWithText("EVT_AFFECTE", json.toString());
        updateChauffeur(chauffeur, nom);
    }

    /**
     * Recurses into the subs; only leaf stops update their maps and their database row by
     * `ET_ID_WEB`, so a group's own map keeps its previous driver.
     */
    private void updateChauffeur(String chauffeur, String nom) {
        if (hasSubEtapes()) {
            for (int i = 0; i < countSubEtapes(); i++)
            {
                Etape etape = getSubEtape(i);

                etape.updateChauffeur(chauffeur, nom);
            }
        } else {
            values.remove("ET_CHAUFFEUR");
            values.remove("ET_CHAUFFEUR_NOM");
            values.put("ET_CHAUFFEUR", chauffeur);
            values.put("ET_CHAUFFEUR_NOM", nom);

            LocalDbManager databaseHelper = LocalDbManager.getHelper();
            databaseHelper.updateEtapeChauffeur(resolve("ET_ID_WEB"), chauffeur, nom);
        }
    }

    public List<Event> getChangeList() {
        return getPendingChanges(false);
    }

    /**
     * Returns events whose state is not an integer, which excludes numeric state changes. With
     * `filter`, every sub below state 4 contributes; without it, only the first sub, or the stop
     * itself, is scanned.
     */
    public List<Event> getPendingChanges(boolean filter) {
        ArrayList<Event> pendingGroups = new ArrayList<>();

        List<List<Event>> groupList = new ArrayList<>();

        if (hasSubEtapes()) {
            if (filter) {
                for (Etape etape : subEtapes) {
                    if (etape.getState() < 4) {
                        groupList.add(etape.groups);
                    }
                }
            } else {
                groupList.add(getSubEtape(0).groups);
            }
        } else {
            groupList.add(getSubEtape(0).groups);
        }

        for (List<Event> theGroups : groupList) {
            int theGroupssize = theGroups.size();
            for (int ii = 0; ii < theGroupssize; ii++)
            {
                Event currentGroup = theGroups.get(ii);
                String etatString = currentGroup.state;

                boolean sendEvent = true;

                try {
                    // The parse is only a test: numeric states such as "2" are skipped, and labels
                    // such as "EVT_AFFECTE" are returned.
                    Integer.parseInt(etatString);
                    sendEvent = false;
                } catch (NumberFormatException nfe) {}

                if (sendEvent) {
                    pendingGroups.add(currentGroup);
                }
            }
        }
        return pendingGroups;
    }

    public void addLinks(ArrayList<String> filesPaths, String scenarioGroupName, String scenarioStateName) {
        addLinksWith(filesPaths, scenarioGroupName, scenarioStateName, true);
    }

	/**
	 * Adds one photo row per file per sub, so a group keeps parallel photo lists in every sub.
	 * With `commit` the rows are final and a sync is scheduled; without it they are stored with
	 * state "NO_TEMP" and marked pending until `clearPendingFlags`.
	 */
	public void addLinksWith(ArrayList<String> filesPaths, String scenarioGroupName, String scenarioStateName, boolean commit)
	{
		LocalDbManager dbProv = LocalDbManager.getHelper();

		for (String str : filesPaths)
		{
			Photo link;

			for (int i = 0; i < countSubEtapes(); i++)
			{
				Etape etape = getSubEtape(i);

				String etapeId = etape.values.get("ET_ID_WEB");
				String commandeId = etape.values.get("ET_ID_COMMANDE");

				if (commit)
				{
					long id = dbProv.addPhoto(etapeId, commandeId, str, scenarioGroupName, scenarioStateName);
					link = new Photo((int) id, etapeId, commandeId, str);
				} else {
					long id = dbProv.addPhotoWithState(etapeId, commandeId, str, scenarioGroupName, scenarioStateName, "NO_TEMP");
					link = new Photo((int) id, etapeId, commandeId, str, true);
				}

				etape.links.add(link);
			}
		}

        if (commit) {
            TruckAccessService.scheduleSync(TruckAccessMobileApplication.getAppContext(), Integer.valueOf(4));
        }
	}
	
	/**
	 * Expects every sub to hold the photo at the same index, as `addLinksWith` creates them in
	 * parallel; returns the path removed from each sub and deletes each row and its file.
	 */
	public ArrayList<String> removePhotoAt(int photoIndex)
	{
		LocalDbManager dbProv = LocalDbManager.getHelper();
		
		ArrayList<String> list = new ArrayList<>();
		
		for (int i = 0; i < countSubEtapes(); i++)
		{
			Etape etape = getSubEtape(i);
			
			int photoId = etape.links.get(photoIndex).id;
			String photoPath = etape.links.get(photoIndex).path;
			
			list.add(photoPath);
			
			etape.links.remove(photoIndex);
			
			dbProv.deletePhoto(photoId);
			
			File f = new File(photoPath);
			if (f.exists()) {
				f.delete();
			}
		}
		
		return list;
	}

	/**
	 * Drops photos whose id no longer exists in `table_photo` for the stop's `ET_ID_WEB`, deleting
	 * the local file as well.
	 */
	public void removeOrphanPhotos()
    {
        LocalDbManager dbProv = LocalDbManager.getHelper();

        for (int i = 0; i < countSubEtapes(); i++)
        {
            Etape etape = getSubEtape(i);
            String etapeId = etape.resolve("ET_ID_WEB");
            if (etapeId == null) {
                continue;
            }

            List<Integer> ids = new ArrayList<>();
            // Single quotes in the id are doubled so the value stays one SQL string literal.
            for (HashMap<String, String> row : dbProv.queryTable(2, "table_photo", "ID", new String[][]{{"ID"}}, "ET_ID = '" + etapeId.replace("'", "''") + "'").values()) {
                String id = row.get("ID");
                if (id != null) {
                    ids.add(Integer.parseInt(id));
                }
            }

            Iterator<Photo> iter = etape.links.iterator();
            while (iter.hasNext())
            {
                Photo photo = iter.next();
                if (! ids.contains(photo.id)) {
                    File f = new File(photo.path);
                    if (f.exists()) {
                        f.delete();
                    }
                    iter.remove();
                }
            }
        }
    }

	/**
	 * Commits the pending photo rows in the database for each sub, then clears the in-memory
	 * pending flag on all of its photos.
	 */
	public void clearPendingFlags() {
        LocalDbManager dbProv = LocalDbManager.getHelper();

		for (int i = 0; i < countSubEtapes(); i++)
		{
			Etape etape = getSubEtape(i);

            String etapeId = etape.resolve("ET_ID_WEB");

            if (etapeId == null) continue;
            dbProv.commitPendingPhotos(etapeId, etape.resolve("ET_ID_COMMANDE"));

			Iterator<Photo> iter = etape.links.iterator();
			while (iter.hasNext())
			{
                iter.next().pending = false;
			}
		}
	}

    /**
     * Merges scans across subs in two passes, removing duplicates by barcode. Pass one gathers
     * zero-date items. Pass two gathers the others; when one shares a barcode with a zero-date
     * item, that item is dropped and this one is marked checked. Example: scans X(zero), X(dated),
     * Y(dated) give [] followed by [X checked, Y].
     */
    @Override
    public List<ScannedItem> getEntries()
    {
        List<ScannedItem> unvalidatedItems = new ArrayList<>();
        List<String> pastItems = new ArrayList<>();
        int subEtapesSize = countSubEtapes();

        for (int i = 0; i < subEtapesSize; i++)
        {
            Etape etape = getSubEtape(i);

            for (ScannedItem bilan : etape.bilans)
            {
                if (bilan.isZeroDate())
                {
                    String itemkey = bilan.getCb();

                    if (! pastItems.contains(itemkey))
                    {
                        unvalidatedItems.add(bilan);
                        pastItems.add(itemkey);
                    }
                }
            }
        }

        List<ScannedItem> deletedItems = new ArrayList<>();
        List<String> pastDeletedItems = new ArrayList<>();
        // Recomputed only for symmetry; the sub count cannot change between the two passes.
        subEtapesSize = countSubEtapes();

        for (int i = 0; i < subEtapesSize; i++)
        {
            Etape etape = getSubEtape(i);

            for (ScannedItem bilan : etape.bilans)
            {
                if (! bilan.isZeroDate())
                {
                    String itemkey = bilan.getCb();

                    if (! pastDeletedItems.contains(itemkey))
                    {
                        if (pastItems.contains(itemkey)) {
                            Iterator<ScannedItem> it = unvalidatedItems.iterator();
                            while (it.hasNext()) {
                                ScannedItem bItem = it.next();
                                if (bItem.getCb().equals(itemkey)) {
                                    // Removing through the list while iterating is safe here only
                                    // because the loop breaks at once.
                                    unvalidatedItems.remove(bItem);
                                    break;
                                }
                            }

                            pastItems.remove(itemkey);
                            bilan.setChecked(true);
                        }

                        deletedItems.add(bilan);
                        pastDeletedItems.add(itemkey);
                    }
                }
            }
        }

        // Zero-date items are ordered by barcode text.
        Collections.sort(unvalidatedItems, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((ScannedItem) o1, (ScannedItem) o2);
            }

            public int compareItems(ScannedItem bItem1, ScannedItem bItem2)
            {
                return bItem1.getCb().compareTo(bItem2.getCb());
            }
        });

        // Checked items come first; within each group the newest date comes first.
        Collections.sort(deletedItems, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByStatus((ScannedItem) o1, (ScannedItem) o2);
            }

            public int compareByStatus(ScannedItem bItem1, ScannedItem bItem2) {
                Boolean s1 = bItem1.isChecked();
                Boolean s2 = bItem2.isChecked();
                int res = s2.compareTo(s1);
                if (res == 0) {
                    res = bItem2.getDate().compareTo(bItem1.getDate());
                }
                return res;
            }
        });

        List<ScannedItem> entries = new ArrayList<>();
        entries.addAll(unvalidatedItems);
        entries.addAll(deletedItems);

        return entries;
    }

    /**
     * Only dated scans count, so a barcode that has only a zero-date item is not reported.
     */
    @Override
    public boolean hasEntry(String entry) {

        int subEtapesSize = countSubEtapes();

        for (int i = 0; i < subEtapesSize; i++)
        {
            Etape etape = getSubEtape(i);

            for (ScannedItem bilan : etape.bilans)
            {
                if (! bilan.isZeroDate() && bilan.getCb().equals(entry))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public void addBilan(String bilan)
    {
        saveEntry(bilan, (List<String>)null);
    }

    /**
     * Writes one scan row per sub with a timestamp in yyyy-MM-dd HH:mm:ss form; a null or empty
     * `validCommandes` means every sub, otherwise only subs whose order id is listed.
     */
    @Override
    public void saveEntry(String value, List<String> validCommandes) {

        LocalDbManager dbProv = LocalDbManager.getHelper();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String date = sdf.format(new Date());

        for (int i = 0; i < countSubEtapes(); i++)
        {
            Etape etape = getSubEtape(i);

            if (validCommandes != null && ! validCommandes.isEmpty() && ! validCommandes.contains(etape.resolve("ET_ID_COMMANDE"))) {
                continue;
            }

            long bilanId = dbProv.addCb(etape.values.get("ET_ID_WEB"), etape.values.get("ET_ID_COMMANDE"), value, date);
            ScannedItem scannedItem = new ScannedItem((int) bilanId, etape.values.get("ET_ID_WEB"), etape.values.get("ET_ID_COMMANDE"), value, date, false);

            etape.bilans.add(scannedItem);
        }
    }

    /**
     * Uses the same index in every sub and leaves zero-date items in place; each sub must have at
     * least `index + 1` scans.
     */
    public void removeBilanAt(int index)
    {
        LocalDbManager dbProv = LocalDbManager.getHelper();

        for (int i = 0; i < countSubEtapes(); i++)
        {
            Etape etape = getSubEtape(i);
            ScannedItem item = etape.bilans.get(index);
            if ( ! item.isZeroDate()) {
                int itemId = item.getId();
                etape.bilans.remove(index);
                dbProv.markCbDeleted(itemId);
            }
        }
    }

    /**
     * Removes every dated scan with the same barcode from each sub, marking each row deleted; the
     * matches are removed after the loop so the list is not changed while it is iterated.
     */
    @Override
    public void removeEntry(ScannedItem scannedItem)
    {
        LocalDbManager dbProv = LocalDbManager.getHelper();

        for (int i = 0; i < countSubEtapes(); i++)
        {
            Etape etape = getSubEtape(i);
            List<ScannedItem> list = new ArrayList<>();

            for (ScannedItem bilan : etape.bilans)
            {
                if ( ! bilan.isZeroDate() && bilan.getCb().equals(scannedItem.getCb())) {
                    int bilanId = bilan.getId();
                    list.add(bilan);
                    dbProv.markCbDeleted(bilanId);
                }
            }
            if (! list.isEmpty()) {
                etape.bilans.removeAll(list);
            }
        }
    }

    /**
     * Builds regex patterns per order id. The key's value is split on the literal `splitter` (or
     * taken whole when null), and each piece replaces "{VALUE}" unescaped. Example: "A;B" with ";"
     * and "^{VALUE}$" gives ^A$ and ^B$. Subs with the same order id overwrite each other's entry.
     */
    @Override
    public HashMap<String, List<Pattern>> buildPatternMap(String key, String splitter, String strPattern) {
        HashMap<String, List<Pattern>> map = new HashMap<>();

        for (int i = 0; i < countSubEtapes(); i++)
        {
            Etape etape = getSubEtape(i);

            String values = etape.resolve(key);
            if (values == null || values.trim().isEmpty()) {
                continue;
            }

            List<String> list = splitter != null ? Arrays.asList(values.split(Pattern.quote(splitter))) : null;

            if (list == null)
            {
                list = new ArrayList<>();
                list.add(values);
            }

            List<Pattern> patList = new ArrayList<>();
            for (String val : list)
            {
                patList.add(Pattern.compile(strPattern.replace("{VALUE}", val)));
            }

            map.put(etape.resolve("ET_ID_COMMANDE"), patList);
        }

        return map;
    }

    // -------------------- DATA RESOLUTION -------------------------

    public List<Merchandise> getMassifMarchandises() {
        // A plain stop returns its own list; a group returns a cached union of its subs'
        // merchandise, keeping the first item seen for each `MARCH_ID_ORIG`.
        if (! hasSubEtapes()) {
            return massifMarchandises;
        } else {
            if (marchandisesCache == null) {
                marchandisesCache = new ArrayList<>();
            }

            // The cache is rebuilt only after `mergeEtape`; edits made directly to a sub's list do
            // not set the flag.
            if (marchandisesDirty) {
                marchandisesDirty = false;
                marchandisesCache.clear();
                HashMap<String, Merchandise> origMarchandises = new HashMap<>();

                int subEtapesSize = subEtapes.size();

                for (int i = 0; i < subEtapesSize; i++) {
                    Etape etape = subEtapes.get(i);

                    List<Merchandise> marchandises = etape.getMassifMarchandises();

                    int marchandisesSize = marchandises.size();

                    for (int j = 0; j < marchandisesSize; j++) {
                        Merchandise merchandise = marchandises.get(j);

                        String idOrig = merchandise.resolve("MARCH_ID_ORIG");
                        if (origMarchandises.containsKey(idOrig)) {
                            continue;
                        }
                        origMarchandises.put(idOrig, merchandise);
                        marchandisesCache.add(merchandise);
                    }
                }
            }
            return marchandisesCache;
        }
    }

    /**
     * Returns memos before documents, both gathered across all subs, with duplicates dropped
     * through `Pair` equality on the value and the tag.
     */
    public ArrayList<Pair<Object, String>> getDocumentsAndMemos()
    {
        ArrayList<Pair<Object, String>> documents_memos = new ArrayList<>();
        ArrayList<Pair<Object, String>> documents = new ArrayList<>();

        for (int i = 0; i < countSubEtapes(); i++)
        {
            // `resolve` returns "" for an absent memo key and stores that "" in the sub's map,
            // which the empty check below relies on.
            Etape etape = getSubEtape(i);

            // Récupération des memos associés à la commande
            if (! "".equals(etape.resolve("ET_MEMO01"))) {
                Pair<Object, String> p = new Pair<>(etape.resolve("ET_MEMO01"), "MEMO");
                if (!documents_memos.contains(p)) {
                    documents_memos.add(p);
                }
            }
            if (! "".equals(etape.resolve("ET_MEMO02"))) {
                Pair<Object, String> p = new Pair<>(etape.resolve("ET_MEMO02"), "MEMO");
                if (!documents_memos.contains(p)) {
                    documents_memos.add(p);
                }
            }
            if (! "".equals(etape.resolve("ET_MEMO03"))) {
                Pair<Object, String> p = new Pair<>(etape.resolve("ET_MEMO03"), "MEMO");
                if (!documents_memos.contains(p)) {
                    documents_memos.add(p);
                }
            }

            // Récupération des documents associés à la commande
            List<Document2> docs = LocalDbManager.getHelper().getDocumentsForEtape(etape);

            // A null document list from the database is treated as no documents.
            if (docs != null) {
                for (Document2 doc : docs) {
                    Pair<Object, String> p = new Pair<>(doc, "DOC");

                    if (!documents.contains(p)) {
                        documents.add(p);
                    }
                }
            }
        }

        documents_memos.addAll(documents);

        return documents_memos;

    }

    /**
     * Each `secondaryValues` entry whose key starts with "DANGEROUS_GOOD_" is parsed as a flat
     * JSON object into an `Address`; malformed entries are skipped. The order follows the map's
     * iteration, which is not sorted.
     */
    public List<Address> getDangerousGoods()
    {
        ArrayList<Address> destUnits = new ArrayList<>();

        for (Map.Entry<String,String> entry : secondaryValues.entrySet())
        {
            if (entry.getKey().indexOf("DANGEROUS_GOOD_") == 0) {

                try
                {
                    JSONObject obj = new JSONObject(entry.getValue());
                    HashMap<String, String> jsonMap = new HashMap<>();

                    Iterator<String> iter = obj.keys();
                    while (iter.hasNext())
                    {
                        String key = iter.next();
                        String objectValue = obj.getString(key);

                        jsonMap.put(key, objectValue);
                    }

                    destUnits.add(new Address(jsonMap));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return destUnits;
    }

    /**
     * Returns a stored value when the key exists; otherwise it derives one from a set of fixed
     * keys and prefixes. Most derived results, and "" for unknown keys, are then stored under the
     * requested key, so later calls return that stored value until someone removes it.
     */
    @Override
    public String resolve(String entry) {
        Context context = TruckAccessMobileApplication.getAppContext();
        String value = "";

        // A null key gives "" and stores nothing.
        if (entry == null) {
            return "";
        }

        // `save` is cleared for stored values and for results that must stay live, such as the
        // XPath, counter, button-text and flag keys.
        boolean save = true;
        boolean fromChlib = false;

        try {
            HashMap<String, String> dataValues = this.values;

            // Strips the five-letter prefix and one separator, so "CHLIB_ET_LST_LIVR" reads
            // "ET_LST_LIVR" from `secondaryValues`; derived results are then stored in that map
            // too.
            if (entry.length() > 5 && "CHLIB".equals(entry.substring(0, 5))) {
                entry = entry.substring(6);
                dataValues = this.secondaryValues;
                fromChlib = true;
            }

            // Format "#JSON#key#memory#jsonKey#field": the split keeps empty trailing parts, and
            // only memory "COMMANDE" reads `field` from the JSON held under `key`. The result
            // stays saved under the whole "#JSON#..." string.
            if (entry.length() > 6 && "#JSON#".equals(entry.substring(0, 6))) {
                try {
                    String[] data = entry.substring(6).split("\\#", -1);
                    if (data.length >= 4) {
                        String key = data[0];
                        String memoryKey = data[1];
                        String jsonKey = data[2];
                        String field = data[3];

                        if (dataValues.containsKey(key)) {
                            String jsonData = dataValues.get(key);
                            JSONObject jsonObject = new JSONObject(jsonData);

                            if ("COMMANDE".equals(memoryKey)) {
                                value = jsonObject.getString(field);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (dataValues.containsKey(entry)) {
                value = dataValues.get(entry);

                // A key stored with a null value reads as "", so callers never get null from this
                // branch.
                if (value == null) {
                    value = "";
                }

                save = false;
            } else if (entry.startsWith("xpath:")) {
                String xpathExpr = entry.substring(6);

                buildXml();
                if (xmlDocument != null) {
                    XPath xpath = XPathFactory.newInstance().newXPath();
                    try {
                        value = xpath.compile(xpathExpr).evaluate(xmlDocument);
                    } catch (XPathExpressionException e) {
                        value = "";
                        e.printStackTrace();
                    }
                } else {
                    value = "";
                }

                save = false;
            } else if (entry.equals("ET_FORM_DATE_LE_JJ_MM")) {
                // The first five characters of a DD/MM/YYYY value, i.e. day and month, fill the
                // formatted label.
                String date = dataValues.get("ET_DATE");

                if (date != null && date.length() > 4) {
                    value = context.getString(R.string.date_le, date.substring(0, 5));
                }
            } else if (entry.equals("ET_FORM_HEURE_DEB_A_HH_MM")) {
                // Expects HH:MM:SS text. Example: start 08:30:00 and end 00:00:00 uses the
                // single-time label with "08" and "30"; equal start and end uses the appointment
                // label; different values use the range label.
                String heureDeb = dataValues.get("ET_HEURE_DEB");
                String heureFin = dataValues.get("ET_HEURE_FIN");

                if (heureDeb == null || ("00:00:00".equals(heureDeb) && "00:00:00".equals(heureFin))) {
                    value = "";
                } else if (heureDeb.length() <= 4) {
                    value = "";
                } else {
                    if (heureFin == null || "00:00:00".equals(heureFin) || heureFin.length() <= 4) {
                        value = context.getString(R.string.date_a, heureDeb.substring(0, 2), heureDeb.substring(3, 5));
                    } else if (heureDeb.equals(heureFin)) {
                        value = context.getString(R.string.date_rdv, heureDeb.substring(0, 2), heureDeb.substring(3, 5));
                    } else {
                        value = context.getString(R.string.date_de_a, heureDeb.substring(0, 2), heureDeb.substring(3, 5), heureFin.substring(0, 2), heureFin.substring(3, 5));
                    }
                }
            } else if (entry.equals("ET_FORM_BIS_TYPE")) {
                // Only "C" and "L" give a label; any other type leaves "", which is stored like
                // every other result of this chain.
                if ("C".equals(dataValues.get("ET_TYPE"))) {
                    value = context.getString(R.string.dest_uppercase);
                } else if ("L".equals(dataValues.get("ET_TYPE"))) {
                    value = context.getString(R.string.exp_uppercase);
                }
            } else if (entry.equals("ET_FORM_CP_EXP_99")) {
                String cp = dataValues.get("ET_CP_EXP");
                if (cp != null && cp.length() > 1) {
                    value = "(" + cp.substring(0, 2) + ")";
                }
            } else if (entry.equals("ET_FORM_CP_DEST_99")) {
                String cp = dataValues.get("ET_CP_DEST");
                if (cp != null && cp.length() > 1) {
                    value = "(" + cp.substring(0, 2) + ")";
                }
            } else if (entry.equals("ET_FORM_CP_99")) {
                String cp = dataValues.get("ET_CP");
                if (cp != null && cp.length() > 1) {
                    value = "(" + cp.substring(0, 2) + ")";
                }
            } else if (entry.equals("ET_FORM_LIB_TYPE")) {
                if ("C".equals(dataValues.get("ET_TYPE"))) {
                    value = context.getString(R.string.chargement_uppercase);
                } else if ("L".equals(dataValues.get("ET_TYPE"))) {
                    value = context.getString(R.string.livraison_uppercase);
                } else if ("P".equals(dataValues.get("ET_TYPE"))) {
                    value = context.getString(R.string.point_logistique_uppercase);
                }
            } else if (entry.equals("ET_FORM_VILLE_EXP_DEST")) {
                // "C" reads the destination field and "L" the origin field; the nested `resolve`
                // also stores that field if it was missing.
                if ("C".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_VILLE_DEST");
                } else if ("L".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_VILLE_EXP");
                }
            } else if (entry.equals("ET_FORM_ADR1_EXP_DEST")) {
                if ("C".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_ADR1_DEST");
                } else if ("L".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_ADR1_EXP");
                }
            } else if (entry.equals("ET_FORM_ADR2_EXP_DEST")) {
                if ("C".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_ADR2_DEST");
                } else if ("L".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_ADR2_EXP");
                }
            } else if (entry.equals("ET_FORM_ADR3_EXP_DEST")) {
                if ("C".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_ADR3_DEST");
                } else if ("L".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_ADR3_EXP");
                }
            } else if (entry.equals("ET_FORM_CP_EXP_DEST")) {
                if ("C".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_CP_DEST");
                } else if ("L".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_CP_EXP");
                }
            } else if (entry.equals("ET_FORM_CP_EXP_DEST_99")) {
                if ("C".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_FORM_CP_DEST_99");
                } else if ("L".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_FORM_CP_EXP_99");
                }
            } else if (entry.equals("ET_FORM_LIB_EXP_DEST")) {
                if ("C".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_LIB_DEST");
                } else if ("L".equals(dataValues.get("ET_TYPE"))) {
                    value = resolve("ET_LIB_EXP");
                }
            } else if (entry.equals("ET_FORM_CHLIB_LST_CHARG_LIVR")) {
                // Reads `secondaryValues` directly, so a missing key gives null here rather than
                // "".
                if ("C".equals(dataValues.get("ET_TYPE"))) {
                    value = this.secondaryValues.get("ET_LST_LIVR");
                } else if ("L".equals(dataValues.get("ET_TYPE"))) {
                    value = this.secondaryValues.get("ET_LST_CHARG");
                }
            } else if (entry.equals("ET_FORM_MT_CR")) {
                String mtCR = this.secondaryValues.get("ET_MT_CR");
                if (mtCR == null || "".equals(mtCR)) {
                    value = "";
                } else {
                    value = context.getString(R.string.contre_remboursement_x, mtCR);
                }
            } else if (entry.equals("ET_FORM_MASSIF_COUNT")) {
                // Left as "" for a single stop; `mergeEtape` removes this key so the stored count
                // is recomputed after each merge.
                int count = countSubEtapes();
                if (count > 1) {
                    value = count + "";
                }
            } else if (entry.equals("ET_FORM_MASSIF_COUNT_REMAINING")) {
                // Not stored because the done count changes. Example: 5 subs with 2 at state 4
                // give "3/5".
                int count = countSubEtapes();
                int doneCount = countDone();

                value = (count - doneCount) + "/" + count;
                save = false;
            } else if (entry.equals("ET_FORM_MASSIF_COUNT_DONE")) {
                int count = countSubEtapes();
                int doneCount = countDone();

                value = doneCount + "/" + count;
                save = false;
            } else if (entry.indexOf("ET_FORM_CUMUL_") == 0) {
                // Sums the suffix key parsed as a float over the subs, skipping values that do not
                // parse, and formats with up to three decimals: 1.5 and 2.25 give "3.75". A stop
                // without subs gives "0".
                float total = 0;
                String key = entry.substring("ET_FORM_CUMUL_".length());

                for (Etape sub : subEtapes) {
                    String stringValue = sub.resolve(key);
                    try {
                        total += Float.parseFloat(stringValue);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                value = new DecimalFormat("#.###").format(total);
            } else if (entry.equals("EMBALLAGES")) {
                StringBuilder emb = new StringBuilder();
                for (Map.Entry<String, String> vals : secondaryValues.entrySet()) {
                    String key = vals.getKey();
                    if (key == null || ! key.startsWith("CHLIB_EMBALLAGES")) {
                        continue;
                    }

                    String[] vals2 = key.split("_");
                    if (vals2.length > 2) {
                        if (! (vals2[2].equals("CHARG") || vals2[2].equals(resolve("ET_ID_ORIG")))) {
                            continue;
                        }
                    }

                    // Through a "CHLIB_" request the raw values are joined with "|". Otherwise
                    // each "code;count" becomes a line "count code (label)", using the packaging
                    // labels from the common data when the code is known.
                    if (fromChlib) {
                        if (emb.length() != 0) {
                            emb.append("|");
                        }
                        emb.append(vals.getValue());
                    } else {
                        String[] parts = vals.getValue().split(";");
                        if (parts.length > 1) {
                            String code = parts[0];
                            String count = parts[1];

                            if (loadEmballages().containsKey(code)) {
                                code += " (" + loadEmballages().get(code) + ")";
                            }

                            String line = count + " " + code;

                            if (emb.length() > 0) {
                                emb.append("\n");
                            }
                            emb.append(line);
                        }
                    }
                }
                value = emb.toString();
            } else if (entry.equals("ET_LIB_DEPANET")) {
                if ("C".equals(values.get("ET_TYPE"))) {
                    value  = this.secondaryValues.get("MARQUE") + " " + this.secondaryValues.get("MODELE") + " " + this.secondaryValues.get("COULEUR") + " " + this.secondaryValues.get("IMMAT");
                } else if ("L".equals(values.get("ET_TYPE"))) {
                    value = values.get("ET_LIB");
                }
            } else if (entry.equals("ET_LIB_EXP_DEST_DEPANET")) {
                if ("L".equals(values.get("ET_TYPE"))) {
                    value  = this.secondaryValues.get("MARQUE") + " " + this.secondaryValues.get("MODELE") + " " + this.secondaryValues.get("COULEUR") + " " + this.secondaryValues.get("IMMAT");
                } else if ("C".equals(values.get("ET_TYPE"))) {
                    value = values.get("ET_LIB_DEST");
                }
            } else if (entry.equals("ET_VEHICULE_DEPANET")) {
                value  = this.secondaryValues.get("MARQUE") + " " + this.secondaryValues.get("MODELE") + " " + this.secondaryValues.get("COULEUR") + " " + this.secondaryValues.get("IMMAT");
            } else if (entry.equals("ET_BTN_PLANNING_TXT_ETAT")) {
                int state = getState();

                int textId = R.string.detail_etape_debut;

                switch (state) {
                    case 0:
                    case 1:
                        if (getModele().getClotureType() == RuleConfig.ClotureType.GroupDebutFin) {
                            textId = R.string.detail_etape_fait;
                        }
                        break;

                    case 2:
                        if (getActiveGroupByState(2) != null) {
                            break;
                        }

                    default:
                        textId = R.string.detail_etape_fin;
                }

                value = context.getString(textId);
                save = false;
            } else if (entry.equals("isMassified")) {
                value = hasSubEtapes() ? "true" : "false";
                save = false;
            } else if (entry.equals("isMassifiedDetail")) {
                value = isChildEtape() ? "true" : "false";
                save = false;
            }

            // Stored even when empty, so unknown keys become present in the map afterwards.
            if (save) {
                dataValues.put(entry, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    public void putValue(String key, String value) {
        values.put(key, value);
    }

    /**
     * Only overwrites keys already present, so a missing key stays missing; the "CHLIB" prefix is
     * handled as in `resolve`.
     */
    public void replaceValue(String key, String value) {

        if (key == null) {
            return;
        }

        HashMap<String, String> dataValues = this.values;

        if (key.length() > 5 && "CHLIB".equals(key.substring(0, 5))) {
            key = key.substring(6);
            dataValues = this.secondaryValues;
        }

        if (dataValues.containsKey(key)) {
            dataValues.remove(key);
            dataValues.put(key, value);
        }
    }

    /**
     * Maps a derived key to the stored key(s) it reads, which lets a caller find the underlying
     * field. A null input gives a list holding null, and an exchange-dependent key whose type is
     * neither "C" nor "L" gives an empty list.
     */
    public List<String> getFormKeys(String input)
    {
        List<String> keys = new LinkedList<>();

        if (input == null) {
            keys.add(null);
        } else if (input.equals("ET_FORM_DATE_LE_JJ_MM")) {
            keys.add("ET_DATE");
        } else if (input.equals("ET_FORM_HEURE_DEB_A_HH_MM")) {
            keys.add("ET_HEURE_DEB");
        } else if (input.equals("ET_FORM_BIS_TYPE")) {
            keys.add("ET_TYPE");
        } else if (input.equals("ET_FORM_CP_EXP_99")) {
            keys.add("ET_CP_EXP");
        } else if (input.equals("ET_FORM_CP_DEST_99")) {
            keys.add("ET_CP_DEST");
        } else if (input.equals("ET_FORM_CP_99")) {
            keys.add("ET_CP");
        } else if (input.equals("ET_FORM_LIB_TYPE")) {
            keys.add("ET_TYPE");
        } else if (input.equals("ET_FORM_VILLE_EXP_DEST")) {
            if ("C".equals(values.get("ET_TYPE"))) {
                keys.add("ET_VILLE_DEST");
            } else if ("L".equals(values.get("ET_TYPE"))) {
                keys.add("ET_VILLE_EXP");
            }
        } else if (input.equals("ET_FORM_ADR1_EXP_DEST")) {
            if ("C".equals(values.get("ET_TYPE"))) {
                keys.add("ET_ADR1_DEST");
            } else if ("L".equals(values.get("ET_TYPE"))) {
                keys.add("ET_ADR1_EXP");
            }
        } else if (input.equals("ET_FORM_ADR2_EXP_DEST")) {
            if ("C".equals(values.get("ET_TYPE"))) {
                keys.add("ET_ADR2_DEST");
            } else if ("L".equals(values.get("ET_TYPE"))) {
                keys.add("ET_ADR2_EXP");
            }
        } else if (input.equals("ET_FORM_ADR3_EXP_DEST")) {
            if ("C".equals(values.get("ET_TYPE"))) {
                keys.add("ET_ADR3_DEST");
            } else if ("L".equals(values.get("ET_TYPE"))) {
                keys.add("ET_ADR3_EXP");
            }
        } else if (input.equals("ET_FORM_CP_EXP_DEST")) {
            if ("C".equals(values.get("ET_TYPE"))) {
                keys.add("ET_CP_DEST");
            } else if ("L".equals(values.get("ET_TYPE"))) {
                keys.add("ET_CP_EXP");
            }
        } else if (input.equals("ET_FORM_CP_EXP_DEST_99")) {
            // The two-digit postal key maps to the full postal field, since the short form is
            // derived from it.
            if ("C".equals(values.get("ET_TYPE"))) {
                keys.add("ET_CP_DEST");
            } else if ("L".equals(values.get("ET_TYPE"))) {
                keys.add("ET_CP_EXP");
            }
        } else if (input.equals("ET_FORM_LIB_EXP_DEST")) {
            if ("C".equals(values.get("ET_TYPE"))) {
                keys.add("ET_LIB_DEST");
            } else if ("L".equals(values.get("ET_TYPE"))) {
                keys.add("ET_LIB_EXP");
            }
        } else {
            keys.add(input);
        }

        return keys;
    }

    public int getIconRes(String input) {
        if (input == null) {
            return 0;
        } else if (input.equals("ET_ICON_CHARG_LIVR")) {
            // The icon depends on the type ("C" or "L") and the sub-type; an unknown sub-type
            // falls back to the plain load or delivery icon, and an unknown type to the action bar
            // background.
            String etatType = values.get("ET_SOUS_TYPE");
            if ("C".equals(values.get("ET_TYPE"))) {
                if ("T".equals(etatType)) {
                    return R.drawable.planning_8_chargement_vert;
                } else if ("Q".equals(etatType)) {
                    return R.drawable.quai_chargement_vert;
                } else if ("D".equals(etatType)) {
                    return R.drawable.remorque_raccroche_vert;
                } else if ("P".equals(etatType)) {
                    return R.drawable.remorque_raccroche_vert;
                } else if ("R".equals(etatType)) {
                    return R.drawable.relai_raccroche_vert;
                } else if ("V".equals(etatType)) {
                    return R.drawable.voyage_start;
                } else {
                    return R.drawable.planning_8_chargement_vert;
                }
            } else if ("L".equals(values.get("ET_TYPE"))) {
                if ("T".equals(etatType)) {
                    return R.drawable.planning_9_livraison_rouge;
                } else if ("Q".equals(etatType)) {
                    return R.drawable.quai_dechargement_rouge;
                } else if ("D".equals(etatType)) {
                    return R.drawable.remorque_decroche_rouge;
                } else if ("P".equals(etatType)) {
                    return R.drawable.remorque_decroche_rouge;
                } else if ("R".equals(etatType)) {
                    return R.drawable.relai_decroche_rouge;
                } else if ("V".equals(etatType)) {
                    return R.drawable.voyage_end;
                } else {
                    return R.drawable.planning_9_livraison_rouge;
                }
            }
            return R.drawable.actionbar_background;
        } else if (input.equals("ET_ICON_ETAT")) {

            int etat = getState();

            switch (etat) {
                case 0 :
                    return R.drawable.empty;

                case 1 :
                    return R.drawable.empty;

                case 2 :
                    return R.drawable.planning_14_etat_commence_bleu;

                case 3:
                    // A finished stop that still `needsSending()` and whose active event's
                    // scenario is not complete shows a warning icon instead of the finished icon.
                    if (needsSending() && ! isDone()) {
                        return R.drawable.exclamation_rouge_80_centered;
                    }

                    return R.drawable.planning_15_etat_termine_bleu;

                case 4:
                    return R.drawable.planning_16_etat_cloture_gris;

                default: return R.drawable.actionbar_background;
            }
        } else if (input.equals("ET_ICON_PHONE")) {
            return android.R.drawable.sym_action_call;
        } else if (input.equals("ET_GMAPS")) {
            return R.drawable.notifications_activation_gps;
        } else if (input.startsWith("STATUT_IMG")) {
            // Any key starting with "STATUT_IMG" maps the web status, with 0 meaning no icon.
            String stateStr = resolve("ET_ETAT_FROM_WEB");

            if ("NEW".equals(stateStr)) {
                return R.drawable.planning_statut_nouveau;
            } else if ("MOD".equals(stateStr)) {
                return R.drawable.planning_statut_modifie;
            } else if ("SUPPR".equals(stateStr)) {
                return R.drawable.planning_statut_supprime;
            } else {
                return 0;
            }
        } else if (input.equals("STATUT_TXT")) {
            String stateStr = resolve("ET_ETAT_FROM_WEB");

            if ("NEW".equals(stateStr)) {
                return R.drawable.planning_txt_new;
            } else if ("MOD".equals(stateStr)) {
                return R.drawable.planning_txt_maj;
            } else if ("SUPPR".equals(stateStr)) {
                return R.drawable.planning_txt_supp;
            } else {
                return 0;
            }
        } else if (input.equals("ET_BTN_PLANNING_ICON_ETAT")) {
            // A stop removed on the web side shows no button icon at all.
            String stateStr = resolve("ET_ETAT_FROM_WEB");

            if ("SUPPR".equals(stateStr)) {
                return 0;
            }

            int etat = getState();

            switch (etat) {
                case 0 :
                case 1 :
                    return R.drawable.autres_48_depart_bleu;

                case 2 :
                    return R.drawable.planning_14_etat_commence_bleu;

                case 3 :
                    if (needsSending() && ! isDone()) {
                        return R.drawable.exclamation_rouge_80_centered;
                    }

                    return R.drawable.planning_15_etat_termine_bleu;

                case 4:
                    return R.drawable.planning_16_etat_cloture_gris;

                default: return 0;
            }
        } else if (input.equals("ET_ICON_MARCHANDISE")) {
            // Read from `secondaryValues` through the "CHLIB" prefix; values not listed give 0.
            String marchandise = resolve("CHLIB_ICON_MARCHANDISE");
            if (marchandise.equals("FRAIS")) {
                return R.drawable.frais_bleu;
            } else if (marchandise.equals("SURGELE")) {
                return R.drawable.surgele_bleu;
            } else if (marchandise.equals("COLIS")) {
                return R.drawable.icon_marchandise;
            } else if (marchandise.equals("CHAUD")) {
                return R.drawable.icon_chaud;
            } else if (marchandise.equals("DIVERS")) {
                return R.drawable.icon_divers;
            } else if (marchandise.equals("VIANDE")) {
                return R.drawable.icon_viande;
            } else {
                return 0;
            }
        }

        // Keys not handled above are resolved as drawable names by the inflater.
        return LayoutInflater2.resolveDrawable(input);
    }

    /**
     * Returns the "responses" object of the first non-cached active event; null when there is none
     * or when its stored info is not JSON with that key.
     */
    public JSONObject getResponsesJson() {
        Event active = getLastActiveGroup();

        if (active != null) {
            String jsonString = active.infos;
            JSONObject json = null;

            try {
                json = new JSONObject(jsonString);
                return json.getJSONObject("responses");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * These lookups return the first match in list order, so when several events qualify, the
     * earlier one wins.
     */
    public Event getActiveGroup() {
        for (Event group : groups) {
            if (group.active) {
                return group;
            }
        }

        return null;
    }

    public Event getActiveGroupByState(int requestState) {
        String requestStateStr = String.valueOf(requestState);

        for (Event group : groups) {
            if (group.active && requestStateStr.equals(group.state)) {
                return group;
            }
        }

        return null;
    }

    public Event getActiveGroupByState(String state) {
        for (Event group : groups) {
            if (group.active && state.equals(group.state)) {
                return group;
            }
        }

        return null;
    }

    public Event getLastActiveGroup() {
        for (Event group : groups) {
            if (group.active && ! group.isCached()) {
                return group;
            }
        }

        return null;
    }

    /**
     * Reads `ET_ETAT_CACHE` when set. Otherwise it takes the highest numeric state among the first
     * sub's events (the stop's own events when alone), skipping a group's active events and
     * non-numeric labels, and caches the result. Example: "1", "EVT_AFFECTE", "3" give 3. Returns
     * -1 if the cached text is not a number.
     */
    public int getState() {
        try {
            List<String> validStates = Arrays.asList("0", "1", "2", "3", "4");
            String stateString = resolve("ET_ETAT_CACHE");
            int state;

            if (stateString == null || stateString.equals("")) {
                state = 0;

                for (Event group : getSubEtape(0).groups) {
                    if (hasSubEtapes() && group.active) {
                        continue;
                    }
                    if (! validStates.contains(group.state)) {
                        continue;
                    }
                    int groupState = Integer.valueOf(group.state);
                    if (groupState > state) {
                        state = groupState;
                    }
                }
                // Callers that change events must remove this key, as `recordChange` and
                // `mergeEtape` do, or the old state keeps being returned.
                values.put("ET_ETAT_CACHE", state + "");
            }
            else {
                state = Integer.parseInt(stateString);
            }

            return state;
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * States 0 and 1 are editable; state 2 only without an active state-2 event; state 3 only with
     * an active state-3 event. Removed stops and all other states are not editable.
     */
    public boolean isEditable()
    {
        String stateStr = resolve("ET_ETAT_FROM_WEB");

        if ("SUPPR".equals(stateStr)) {
            return false;
        }

        int state = getState();

        switch (state) {
            case 0 :
            case 1 :
                return true;

            case 2 :
                return getActiveGroupByState(2) == null;

            case 3 :
                return getActiveGroupByState(3) != null;

            case 4 :
                return false;

            default:
                return false;
        }
    }

    public int getTextVisibility(String input)
    {
        if ("ET_BTN_PLANNING_TXT_ETAT".equals(input)) {
            // Other inputs return 0, which is `View.VISIBLE`.
            return (! isEditable()) ? View.INVISIBLE : View.VISIBLE;
        }

        return 0;
    }

    /**
     * Both sizing helpers treat state 2 apart, giving its icon 3dp of top padding and 32dp size
     * instead of 0dp and 35dp.
     */
    public int getIconTopPadding(String input)
    {
        if ("ET_BTN_PLANNING_ICON_ETAT".equals(input)) {
            if (getState() == 2) {
                return toPixels(3);
            } else {
                return toPixels(0);
            }
        }

        return 0;
    }

    public int getIconSize(String input)
    {
        if ("ET_BTN_PLANNING_ICON_ETAT".equals(input)) {
            if (getState() == 2) {
                return toPixels(32);
            } else {
                return toPixels(35);
            }
        }

        return 0;
    }

    /**
     * Converts dp to pixels with the app's display metrics; the cast drops the fraction.
     */
    private int toPixels(int value) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, TruckAccessMobileApplication.getAppContext().getResources().getDisplayMetrics());
    }

    public boolean hasSubEtapes()
    {
        return subEtapes != null && subEtapes.size() > 0;
    }

    /**
     * True for a stop merged under another stop that is not a `Group`, or when `forceSend` was
     * restored from a parcel.
     */
    public boolean needsSending()
    {
        return forceSend || (parentEtape != null && parentEtape != this && ! (parentEtape instanceof Group));
    }

    public boolean isChildEtape()
    {
        return isChildEtape;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setParent(Etape etape)
    {
        parentEtape = etape;
    }

    public void addSubEtape(Etape aEtape)
    {
        mergeEtape(aEtape, true);
    }

    /**
     * The first merge copies the sub's maps into the group and starts an empty event list. Later
     * merges with `swapTemp` adopt the maps and the scan, photo and merchandise lists of a sub at
     * a lower state. Those lists are then shared with that sub, not copied.
     */
    public void mergeEtape(Etape aEtape, boolean swapTemp) {
        aEtape.setParent(this);

        if (! hasSubEtapes()) {
            values = (HashMap<String, String>) aEtape.values.clone();
            secondaryValues = (HashMap<String, String>) aEtape.secondaryValues.clone();
            groups = new ArrayList<Event>();
        } else if (swapTemp) {
            int state = getState();
            int aState = aEtape.getState();

            if (aState < state) {
                values = (HashMap<String, String>) aEtape.values.clone();
                secondaryValues = (HashMap<String, String>) aEtape.secondaryValues.clone();
                groups = new ArrayList<Event>();

                bilans = aEtape.bilans;
                links = aEtape.links;
                massifMarchandises = aEtape.massifMarchandises;
            }

            // For live subs the web-change flags are combined with precedence NO, then ONCE, then
            // TWICE. Example: group at "ONCE" with a sub at "NO" becomes "NO", while a sub at
            // "TWICE" leaves it unchanged.
            if (aState < 4 && ! aEtape.resolve("ET_ETAT_FROM_WEB").equals("SUPPR")) {
                switch (aEtape.resolve("ET_ETAT_FROM_WEB_CHECKED")) {
                    case "NO":
                        // A new status always replaces the group's; a modified status does so only
                        // when the group is not already unchecked, so "NEW" is not downgraded by a
                        // later "MOD".
                        switch (aEtape.resolve("ET_ETAT_FROM_WEB")) {
                            case "NEW":
                                replaceValue("ET_ETAT_FROM_WEB", "NEW");
                                break;

                            case "MOD":
                                if (! resolve("ET_ETAT_FROM_WEB_CHECKED").equals("NO")) {
                                    replaceValue("ET_ETAT_FROM_WEB", "MOD");
                                }
                                break;
                        }

                        replaceValue("ET_ETAT_FROM_WEB_CHECKED", "NO");
                        break;

                    case "ONCE":
                        if (! resolve("ET_ETAT_FROM_WEB_CHECKED").equals("NO")) {
                            replaceValue("ET_ETAT_FROM_WEB_CHECKED", "ONCE");
                        }
                        break;

                    case "TWICE":
                        if (! resolve("ET_ETAT_FROM_WEB_CHECKED").equals("NO") && ! resolve("ET_ETAT_FROM_WEB_CHECKED").equals("ONCE")) {
                            replaceValue("ET_ETAT_FROM_WEB_CHECKED", "TWICE");
                        }
                        break;
                }

                if (aEtape.resolve("ET_ETAT_PLANNING_CHECKED").equals("NO")) {
                    replaceValue("ET_ETAT_PLANNING_CHECKED", "NO");
                }
            }
        }

        // Removing the cached state and count makes the next `resolve` recompute them with the new
        // sub included.
        values.remove("ET_ETAT_CACHE");
        values.remove("ET_FORM_MASSIF_COUNT");
        subEtapes.add(aEtape);
        marchandisesDirty = true;

        isChildEtape = false;
        aEtape.isChildEtape = true;
    }

    /**
     * Returns 1 for a plain stop, so per-sub loops visit the stop itself through `getSubEtape`.
     */
    public int countSubEtapes()
    {
        if (! hasSubEtapes()) {
            return 1;
        }

        return subEtapes.size();
    }

    public int countDone() {
        if (! hasSubEtapes()) {
            return (getState() == 4) ? 1 : 0;
        }

        int count = 0;
        for (Etape et : subEtapes) {
            if (et.getState() == 4) {
                count++;
            }
        }
        return count;
    }

    /**
     * Without subs every position returns `this`, which lets callers use index 0 without checking.
     */
    public Etape getSubEtape(int position)
    {
        if (! hasSubEtapes()) {
            return this;
        }

        return subEtapes.get(position);
    }

    /**
     * Uses `compareTo`, so subs end up ordered by date plus planning order or by group reference.
     */
    public void sortSubEtapes()
    {
        if (hasSubEtapes()) {
            Collections.sort(subEtapes);
        }
    }

    /**
     * Returns null rather than an empty list for a plain stop, so callers must check
     * `hasSubEtapes()` first.
     */
    public ArrayList<Etape> getSubEtapes()
    {
        if (hasSubEtapes()) {
            return subEtapes;
        }

        return null;
    }

    /**
     * Only acts on a stop that already has subs. It swaps in the list, relinks each sub, and makes
     * the group's events those of the sub holding the highest numeric state; on a tie the earlier
     * sub wins.
     */
    public void setSubEtapes(ArrayList<Etape> subetapes) {
        if (hasSubEtapes()) {
            subEtapes = subetapes;
            int lastIndex = 0;
            List<Event> lastGroupHistory = null;

            for (Etape subetape : subEtapes) {
                subetape.setParent(this);

                for (Event group : subetape.groups) {
                    try {
                        int index = Integer.parseInt(group.state);
                        if (index > lastIndex) {
                            lastIndex = index;
                            lastGroupHistory = subetape.groups;
                        }
                    }
                    catch (NumberFormatException e) { }
                }
            }

            if (lastGroupHistory != null) {
                groups = lastGroupHistory;
            }
        }
    }

    /**
     * Compares the "ID" value of each stop; `resolve` stores "" for a missing id, so two stops
     * without ids count as equal.
     */
    public static int indexOfEtape(List<Etape> etapes, Etape etape) {
        if (etape == null) return -1;

        String etapeId = etape.resolve("ID");

        if (etapeId != null) {
            for (int i = 0; i < etapes.size(); i++) {
                String currentEtapeId = etapes.get(i).resolve("ID");
                if (etapeId.equals(currentEtapeId)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * `writeValue` records the class with the parcel data, and `readValue` finds `CREATOR` through
     * the given class loader; the position reset is needed so reading starts at the beginning.
     */
    public Etape copy()
    {
        // Deep copy through a Parcel round trip

        Parcel parcel = Parcel.obtain();
        parcel.writeValue(this);
        parcel.setDataPosition(0);
        Etape copy = (Etape) parcel.readValue(Etape.class.getClassLoader());
        parcel.recycle();

        return copy;
    }

    /**
     * Searches only this stop's own merchandise list, not the group union built by
     * `getMassifMarchandises`.
     */
    public boolean containsMarchandiseOrig(String key) {
        for (Merchandise merchandise : massifMarchandises) {
            if (key.equals(merchandise.resolve("MARCH_ID_ORIG"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null reference counts as found. Only the first sub's (or own) events are searched by
     * label.
     */
    public boolean hasGroupWithRef(String ref) {
        if (ref == null) {
            return true;
        }

        List<Event> groups = getSubEtape(0).groups;
        int groupsSize = groups.size();

        for (int i = 0; i < groupsSize; i++) {
            Event group = groups.get(i);

            if (ref.equals(group.label)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike `hasGroupWithRef`, this searches the events of every sub, and a null reference finds
     * nothing.
     */
    public Event findGroupByRef(String ref) {
        if (ref == null) {
            return null;
        }

        List<Event> groups = new ArrayList<>();

        if (hasSubEtapes()) {
            for (Etape etape : getSubEtapes()) {
                groups.addAll(etape.groups);
            }
        } else {
            groups.addAll(getSubEtape(0).groups);
        }

        int groupsSize = groups.size();

        for (int i = 0; i < groupsSize; i++) {
            Event group = groups.get(i);
            if (ref.equals(group.label)) {
                return group;
            }
        }

        return null;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged() {
        return flagged;
    }

    // --- XPath

    private Document xmlDocument;

    /**
     * Builds an "etape" root with one "evt" child per entry of this stop's event list; it is kept
     * until `recordChange` clears it, and stays null after a parser configuration failure.
     */
    private void buildXml() {
        if (xmlDocument != null) {
            return; // Déjà construit
        }

        DocumentBuilderFactory dbf = null;
        try {
            dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element rootElement = doc.createElement("etape");
            doc.appendChild(rootElement);

            for (int i = 0; i < groups.size(); i++) {
                Event group = groups.get(i);
                Element child = doc.createElement("evt");

                group.appendXml(doc, child);

                rootElement.appendChild(child);
            }

            xmlDocument = doc;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packaging code to label map, loaded once from the common data. A JSON error partway leaves
     * the entries read so far, and that partial map is kept.
     */
    private HashMap<String, String> emballages;

    private HashMap<String, String> loadEmballages() {
        if (emballages == null) {
            emballages = new HashMap<>();

            try {
                JSONObject data = CommonDataLoader.loadCommonData(TruckAccessMobileApplication.getAppContext());
                if (data != null && data.has("emballages")) {
                    JSONArray jsonArray = data.getJSONArray("emballages");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject p = jsonArray.getJSONObject(i);
                        String code = p.getString("code");
                        String lib = p.getString("lib");

                        emballages.put(code, lib);
                    }
                }
            } catch (JSONException e) {}
        }

        return emballages;
    }

    /**
     * A stop with no non-cached active event counts as done; otherwise the scenario conditions for
     * that event decide.
     */
    public boolean isDone() {
        Event active = getLastActiveGroup();
        if (active != null) {
            return ScenarioConditions.create(this, active).isComplete();
        }

        return true;
    }

    /**
     * True for a plain stop; for a group, true only when every sub reports `isDone()`. The loop
     * calls `isDone()` on every sub even after one fails.
     */
    public boolean allSubDone() {
        if (hasSubEtapes()) {
            boolean done = true;

            for (Etape anEtape : subEtapes) {
                if (!done || !anEtape.isDone()) {
                    done = false;
                }
            }

            return done;
        }

        return true;
    }
}
