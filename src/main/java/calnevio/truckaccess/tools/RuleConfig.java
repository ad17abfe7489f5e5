/*
 * Selects configuration values from a JSON document whose "rules" array pairs "conditions" with
 * "data", testing the conditions against either one record (with an optional merchandise provider
 * for fields starting with "MARCH") or a list of records that must all satisfy them. setRecord or
 * setRecords loads the rules and fixes the mode. The lookups then walk the rules from last to
 * first. For single values a later matching rule overrides an earlier one. List lookups gather
 * entries from every matching rule, later rules first. A JSONException during a lookup is printed,
 * and the method returns its fallback or what it collected so far.
 */
package calnevio.truckaccess.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import calnevio.truckaccess.model.Merchandise;
import calnevio.truckaccess.model.StringResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interprets a rules JSON object
 */

public class RuleConfig
{
    /**
     * Records tested together in list mode; a condition holds only if every one of them satisfies
     * it.
     */
    private List<? extends StringResolver>   records;
    /**
     * The one record tested in single-record mode.
     */
    private StringResolver      record;
    /**
     * Mode switch set by whichever of setRecord or setRecords ran last; it picks the branch in
     * matchesConditions, and getDataFlag and getClotureType return fixed fallbacks when it is
     * true.
     */
    private boolean             usesRecordList;
    /**
     * The config's "rules" array, null until a setter runs; getDataFlag and getClotureScenario
     * check for null, while the other rule lookups expect it to be set already.
     */
    private JSONArray           rules;
    /**
     * Parsed root object; both constructors leave it non-null.
     */
    private JSONObject          config;
    /**
     * Optional source for single-record fields whose name starts with "MARCH"; when null, those
     * fields are resolved from the record like any other.
     */
    private Merchandise         provider;

    /**
     * A null or empty string gives an empty config, so the rules load as an empty array and every
     * lookup returns its fallback; malformed JSON throws from here.
     */
    public RuleConfig(String jsonString) throws JSONException
    {
        this.usesRecordList = false;
        if (jsonString != null && !jsonString.isEmpty())
            this.config = new JSONObject( jsonString );
        else
            this.config = new JSONObject();
    }

    /**
     * Equivalent to passing an empty string.
     */
    public RuleConfig()
    {
        this.usesRecordList = false;
        this.config = new JSONObject();
    }

    /**
     * Switches to single-record mode and reloads the rules; if "rules" exists but is not an array,
     * the exception is printed and rules keeps its previous value.
     */
    public void setRecord(StringResolver record)
    {
        this.record = record;
        this.usesRecordList = false;
        try
        {
            if (config.has("rules"))
                rules = config.getJSONArray("rules");
            else
                rules = new JSONArray();
        }
        catch (JSONException e) {e.printStackTrace();}
    }

    /**
     * Switches to list mode, where each condition must hold for every record; the rules are
     * reloaded the same way as in setRecord.
     */
    public void setRecords(List<? extends StringResolver> records)
    {
        this.records = records;
        this.usesRecordList = true;
        try
        {
            if (config.has("rules"))
                rules = config.getJSONArray("rules");
            else
                rules = new JSONArray();
        }
        catch (JSONException e) {e.printStackTrace();}
    }

    public void setProvider(Merchandise provider)
    {
        this.provider = provider;
    }

    /**
     * Returns true when every condition holds. A condition without "field" is skipped, so an empty
     * array, or one holding only such entries, matches. Regex conditions use Pattern.matches,
     * which must match the whole resolved value, and ignore "comparator".
     */
    private boolean matchesConditions(JSONArray conditions) throws JSONException
    {
        // Conditions are tested this way:
        // special key "field" representing a field name whose value is to be matched
        // special key "values" representing an array of candidate values to match from
        // special key "comparator" whose value may be "==" (default value if unspecified) or "!="
        // Checking "conditions" the "usesRecordList" way amounts to checking that each field designated by the "field" key
        // (whatever it's value actually is) matches "values" and "comparator" (or, if comparator is "!=",
        // that it does not match, so basically checking that the value of "field" in the config applies to all records)

        boolean matches = true;



        // List mode: a condition fails as soon as any record fails it.
        if (usesRecordList)
        {
            for (int i=0; matches && i < conditions.length(); i++)
            {
                JSONObject condition = conditions.getJSONObject(i);
                if (condition.has("field"))
                {
                    String field = condition.getString("field");
                    if (condition.has("values")) {
                        // Any comparator other than "!=", including this empty default, acts as
                        // "==".
                        String comparator = "";
                        if (condition.has("comparator")) {
                            comparator = condition.getString("comparator");
                        }
                        if (condition.has("type") && condition.getString("type").equals("regex"))
                        {
                            String values = condition.getString("values");
                            for (StringResolver record : records)
                            {
                                // One non-matching record fails the whole set, so the method
                                // returns at once.
                                if (!Pattern.matches(values, record.resolve(field))) {
                                    return false;
                                }
                            }
                        }
                        else
                        {
                            JSONArray values = condition.getJSONArray("values");
                            for (StringResolver record : records)
                            {
                                String recordValue = record.resolve(field);
                                // An empty "values" array counts as containing every value, so
                                // with "==" it always holds and with "!=" it never does.
                                boolean elementListContainsRecordValue = values.length()==0;
                                for (int j = 0; j < values.length() && (elementListContainsRecordValue==false); j++)
                                {
                                    if (recordValue.equals(values.getString(j)))
                                    {
                                        elementListContainsRecordValue=true;
                                    }
                                }

                                // The condition fails when membership and comparator disagree. For
                                // values ["A","B"], a value "A" fails with "!=" and passes with
                                // "==", and a value "C" does the reverse. The loop over records
                                // still finishes, but the outer loop stops once matches is false.
                                if (elementListContainsRecordValue && comparator.equals("!=") ||
                                    (!elementListContainsRecordValue && (!comparator.equals("!=")))) {
                                    matches = false;
                                }
                            }
                        }
                    } else {
                        // A condition with no "values" is evaluated only for "isMassified". It
                        // holds when, for every record, whether it resolves to "true" equals
                        // "value", which defaults to true. For any other field such a condition
                        // is ignored.
                        if (field.equals("isMassified")) {
                            boolean value = true;
                            if (condition.has("value")) {
                                value = condition.getBoolean("value");
                            }
                            for (StringResolver record : records)
                            {
                                String isMassified = record.resolve("isMassified");
                                if ("true".equals(isMassified) != value) {
                                    matches = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // Single-record mode: the same rules applied to one resolved value per condition.
            for (int i=0; matches && i < conditions.length(); i++)
            {
                JSONObject condition = conditions.getJSONObject(i);
                if (condition.has("field"))
                {
                    String field = condition.getString("field");
                    if (condition.has("values")) {
                        String comparator = "";
                        if (condition.has("comparator")) {
                            comparator = condition.getString("comparator");
                        }
                        String incomingValue = "";
                        // Fields prefixed "MARCH" come from the provider when one is set,
                        // otherwise from the record.
                        if (field.startsWith("MARCH") && provider != null) {
                            incomingValue = provider.resolve(field);
                        } else {
                            incomingValue = record.resolve(field);
                        }

                        if (condition.has("type") && condition.getString("type").equals("regex"))
                        {
                            if (!Pattern.matches(condition.getString("values"), incomingValue)) {
                                matches = false;
                            }
                        }
                        else
                        {
                            JSONArray values = condition.getJSONArray("values");
                            // Same empty-array and comparator rules as the list branch.
                            boolean elementListContainsRecordValue = values.length()==0;
                            for (int j = 0; j < values.length() && (elementListContainsRecordValue==false); j++)
                            {
                                if (incomingValue.equals(values.getString(j)))
                                {
                                    elementListContainsRecordValue=true;
                                }
                            }

                            if (elementListContainsRecordValue && comparator.equals("!=") ||
                                    (!elementListContainsRecordValue && (!comparator.equals("!="))))
                                matches = false;
                        }
                    } else {
                        if (field.equals("isMassified")) {
                            boolean value = true;
                            if (condition.has("value")) {
                                value = condition.getBoolean("value");
                            }
                            // Any resolved text other than "true", including null, counts as
                            // false.
                            String isMassified = record.resolve("isMassified");
                            if ("true".equals(isMassified) != value) {
                                matches = false;
                            }
                        }
                    }
                }
            }
        }

        return matches;
    }

    /**
     * Reads a nested boolean addressed as "group.flag". For example, "scan.enabled" with data
     * {"scan":{"enabled":false}} returns false. A key that does not split into exactly two parts,
     * list mode, or unloaded rules give false. No matching rule carrying that flag, or a JSON
     * error, gives true.
     */
    public boolean getDataFlag(String key)
    {
        String[] sep = key.split("\\.");

        if (sep.length != 2)
            return false;

        if (usesRecordList)
            return false;

        if (rules == null)
            return false;

        try
        {
            // Walks from the last rule so later rules override earlier ones.
            for (int i = rules.length()-1; i >= 0; i--)
            {
                JSONObject rule = rules.getJSONObject(i);
                // A rule without "conditions", or a matching one without "data", throws
                // JSONException, which ends the whole scan.
                JSONArray conditions = rule.getJSONArray("conditions");
                if (matchesConditions(conditions))
                {
                    Object data = rule.get("data");
                    if (data instanceof JSONObject)
                    {
                        JSONObject obj = (JSONObject) data;
                        // If a matching rule has the group but not the flag, the scan moves on to
                        // earlier rules; a group value that is not an object throws and ends the
                        // scan with true.
                        if (obj.has(sep[0]))
                        {
                            JSONObject obj2 = obj.getJSONObject(sep[0]);
                            if (obj2.has(sep[1]))
                            {
                                return obj2.getBoolean(sep[1]);
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Holds one button's event, icon and optional label; as a non-static inner class, each
     * instance is tied to an enclosing RuleConfig.
     */
    public class EventButton
    {
        private String evt;
        private String icon;
        private String label;

        public EventButton(String evt, String icon, String label)
        {
            this.evt = evt;
            this.icon = icon;
            this.label = label;
        }

        public String getEvt() { return this.evt; }
        public String getIcon() { return this.icon; }
        public String getLabel() { return this.label; }
    }

    /**
     * Turns the raw entries from getEventButtonJsons into EventButton objects in the same order,
     * so buttons of later matching rules come first.
     */
    public List<EventButton> getEventButtons()
    {
        List<EventButton> eventButtons = new ArrayList<EventButton>();

        try
        {
            List<Object> array = this.getEventButtonJsons();

            for (Object object: array) {
                if (object instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) object;
                    // Entries that are not objects, or that lack "evt" or "icon", are skipped
                    // rather than failing the list.
                    if (jsonObject.has("evt") && jsonObject.has("icon")) {
                        String label = null;
                        if (jsonObject.has("label")) {
                            label = jsonObject.getString("label");
                        }
                        eventButtons.add(new EventButton(jsonObject.getString("evt"), jsonObject.getString("icon"), label));
                    }
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return  eventButtons;
    }

    /**
     * Gathers the "eventButtons" entries of every matching rule, not only the last, as raw values;
     * duplicates across rules are kept. A JSON error stops the scan and returns what was collected
     * so far.
     */
    public List<Object> getEventButtonJsons()
    {
        List<Object> eventButtons = new ArrayList<Object>();

        try
        {
            for (int i = rules.length()-1; i >= 0; i--)
            {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray conditions = rule.getJSONArray("conditions");

                if (matchesConditions(conditions))
                {
                    Object data = rule.get("data");
                    if (data instanceof JSONObject)
                    {
                        JSONObject obj = (JSONObject) data;
                        if (obj.has("eventButtons"))
                        {
                            JSONArray stateButtons = obj.getJSONArray("eventButtons");
                            for (int j = 0; j < stateButtons.length(); j++) {
                                Object object = stateButtons.get(j);
                                eventButtons.add(object);
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return eventButtons;
    }

    /**
     * Holds one report button; label is null when the entry has none.
     */
    public class ReportButton
    {
        private String report;
        private String icon;
        private String label;

        public ReportButton(String report, String icon, String label)
        {
            this.report = report;
            this.icon = icon;
            this.label = label;
        }

        public String getReport() {
            return report;
        }

        public String getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Collects "reportButtons" from every matching rule, later rules first. Unlike event buttons,
     * each entry must be an object with "report" and "icon". A bad entry throws, stops the scan
     * and leaves only the buttons added before it.
     */
    public List<ReportButton> getReportButtons()
    {
        List<ReportButton> reports = new ArrayList<ReportButton>();

        try
        {
            for (int i = rules.length()-1; i >= 0; i--)
            {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray conditions = rule.getJSONArray("conditions");

                if (matchesConditions(conditions))
                {
                    Object data = rule.get("data");
                    if (data instanceof JSONObject)
                    {
                        JSONObject obj = (JSONObject) data;
                        if (obj.has("reportButtons"))
                        {
                            JSONArray stateButtons = obj.getJSONArray("reportButtons");
                            for (int j = 0; j < stateButtons.length(); j++) {
                                JSONObject object = stateButtons.getJSONObject(j);
                                String label = null;
                                if (object.has("label")) {
                                    label = object.getString("label");
                                }
                                reports.add(new ReportButton(object.getString("report"), object.getString("icon"), label));
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return reports;
    }

    /**
     * Returns the key's value from the last matching rule that defines it, or defaultValue when
     * none does or a JSON error occurs; an earlier rule is consulted only when later matching
     * rules lack the key.
     */
    public String getDataString(String key, String defaultValue)
    {
        try
        {
            for (int i = rules.length()-1; i >= 0; i--)
            {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray conditions = rule.getJSONArray("conditions");
                if (matchesConditions(conditions))
                {
                    Object data = rule.get("data");
                    if (data instanceof JSONObject)
                    {
                        JSONObject obj = (JSONObject) data;
                        if (obj.has(key))
                        {
                            return obj.getString(key);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Boolean counterpart of getDataString with the same override order; a value that cannot be
     * read as a boolean ends the scan with defaultValue.
     */
    public boolean getDataBoolean(String key, boolean defaultValue)
    {
        try
        {
            for (int i = rules.length()-1; i >= 0; i--)
            {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray conditions = rule.getJSONArray("conditions");
                if (matchesConditions(conditions))
                {
                    Object data = rule.get("data");
                    if (data instanceof JSONObject)
                    {
                        JSONObject obj = (JSONObject) data;
                        if (obj.has(key))
                        {
                            return obj.getBoolean(key);
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return defaultValue;
    }

    /**
     * Merges the array under jsonKey from every matching rule, later rules first. Object entries
     * are added as they are, string entries become {"EVT_CODE": text}, and other types are
     * dropped, so ["LOAD", {"EVT_CODE":"X"}, 3] yields two objects.
     */
    ArrayList<JSONObject> getJsonObjectList(String jsonKey)
    {
        ArrayList<JSONObject> list = new ArrayList<JSONObject>();

        try
        {
            for (int i = rules.length()-1; i >= 0; i--)
            {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray conditions = rule.getJSONArray("conditions");

                if (matchesConditions(conditions))
                {
                    Object data = rule.get("data");
                    if (data instanceof JSONObject)
                    {
                        JSONObject obj = (JSONObject) data;
                        if (obj.has(jsonKey))
                        {
                            JSONArray array = obj.getJSONArray(jsonKey);

                            for (int j = 0; j < array.length(); j++) {
                                Object value = array.get(j);
                                if (value instanceof JSONObject) {
                                    list.add(array.getJSONObject(j));
                                }
                                else if (value instanceof String) {
                                    // put returns the same object, so the wrapped entry is built
                                    // in one expression.
                                    list.add(new JSONObject().put("EVT_CODE", array.getString(j)));
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * The four event lists differ only in the data key they read.
     */
    public ArrayList<JSONObject> getEvents()
    {
        return getJsonObjectList("events");
    }

    public ArrayList<JSONObject> getCustomEvents()
    {
        return getJsonObjectList("customEvents");
    }

    public ArrayList<JSONObject> getDebutEvents()
    {
        return getJsonObjectList("debutEvents");
    }

    public ArrayList<JSONObject> getFinEvents()
    {
        return getJsonObjectList("finEvents");
    }

    /**
     * Closing modes, each keyed by the label text that a rule's "stateButtons" value holds.
     */
    public enum ClotureType
    {
        Normal("CLOTURE_TYPE_NORMAL"),
        GroupFin("STATE_GROUP_FIN_CLOTURE"),
        GroupDebutFin("STATE_GROUP_DEBUT_FIN_CLOTURE");

        private final String label;

        ClotureType(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }

        /**
         * Compares text with each label ignoring case, so "state_group_fin_cloture" gives
         * GroupFin; null or an unknown label throws IllegalArgumentException.
         */
        public static ClotureType fromText(String text)
        {
            if (text != null)
            {
                for (ClotureType type : ClotureType.values())
                {
                    if (text.equalsIgnoreCase(type.toString()))
                    {
                        return type;
                    }
                }
            }
            throw new IllegalArgumentException("No constant with text " + text + " found");
        }
    }

    /**
     * Takes the "stateButtons" label of the last matching rule that has one. List mode, no such
     * rule, an unknown label or a JSON error all give Normal. An unknown label ends the scan, so
     * earlier rules are not tried.
     */
    public ClotureType getClotureType()
    {
        if (usesRecordList)
            return ClotureType.Normal;

        try
        {
            for (int i = rules.length()-1; i >= 0; i--)
            {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray conditions = rule.getJSONArray("conditions");

                if (matchesConditions(conditions))
                {
                    Object data = rule.get("data");
                    if (data instanceof JSONObject)
                    {
                        JSONObject obj = (JSONObject) data;
                        if (obj.has("stateButtons"))
                        {
                            return ClotureType.fromText(obj.getString("stateButtons"));
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return ClotureType.Normal;
    }

    /**
     * Returns the "debutScan" object of the last matching rule that defines it, or null; a
     * non-object value also gives null through the caught exception.
     */
    public JSONObject getDebutScan()
    {
        try
        {
            for (int i = rules.length()-1; i >= 0; i--)
            {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray conditions = rule.getJSONArray("conditions");

                if (matchesConditions(conditions))
                {
                    Object data = rule.get("data");
                    if (data instanceof JSONObject)
                    {
                        JSONObject obj = (JSONObject) data;
                        if (obj.has("debutScan"))
                        {
                            return obj.getJSONObject("debutScan");
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * True only when a debut scan object exists and its "mandatory" is true; a missing key means
     * the scan is optional.
     */
    public boolean isDebutScanMandatory()
    {
        JSONObject debutScan = getDebutScan();
        if (debutScan != null) {
            try {
                return debutScan.has("mandatory") && debutScan.getBoolean("mandatory");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same lookup as getDebutScan, for the "finScan" key.
     */
    public JSONObject getFinScan()
    {
        try
        {
            for (int i = rules.length()-1; i >= 0; i--)
            {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray conditions = rule.getJSONArray("conditions");

                if (matchesConditions(conditions))
                {
                    Object data = rule.get("data");
                    if (data instanceof JSONObject)
                    {
                        JSONObject obj = (JSONObject) data;
                        if (obj.has("finScan"))
                        {
                            return obj.getJSONObject("finScan");
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same rule as isDebutScanMandatory, applied to getFinScan.
     */
    public boolean isFinScanMandatory()
    {
        JSONObject finScan = getFinScan();
        if (finScan != null) {
            try {
                return finScan.has("mandatory") && finScan.getBoolean("mandatory");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the last matching rule's "clotureScenario" text, or null when the rules are not
     * loaded, no rule defines it, or reading fails.
     */
    public String getClotureScenario()
    {
        try
        {
            if (rules == null) {
                return null;
            }
            for (int i = rules.length()-1; i >= 0; i--)
            {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray conditions = rule.getJSONArray("conditions");

                if (matchesConditions(conditions))
                {
                    Object data = rule.get("data");
                    if (data instanceof JSONObject)
                    {
                        JSONObject obj = (JSONObject) data;
                        if (obj.has("clotureScenario"))
                        {
                            return obj.getString("clotureScenario");
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the last matching rule's "photoTypes" array itself, or null.
     */
    public JSONArray getPhotoTypes()
    {
        try
        {
            for (int i = rules.length()-1; i >= 0; i--)
            {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray conditions = rule.getJSONArray("conditions");

                if (matchesConditions(conditions))
                {
                    Object data = rule.get("data");
                    if (data instanceof JSONObject)
                    {
                        JSONObject obj = (JSONObject) data;
                        if (obj.has("photoTypes"))
                        {
                            return obj.getJSONArray("photoTypes");
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the top-level config, so the result does not depend on the rules, the records or the
     * mode.
     */
    public boolean hasFirstOnly() {
        return this.config != null && this.config.has("firstOnly");
    }

    /**
     * False when the key is absent or its value cannot be read as a boolean.
     */
    public boolean isFirstOnly()
    {
        if (this.config != null && this.config.has("firstOnly"))
        {
            try {
                return this.config.getBoolean("firstOnly");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
