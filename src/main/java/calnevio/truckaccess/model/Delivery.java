/*
 * Delivery holds a step record as a string map, the barcode scans made for it, and optionally a
 * list of merged deliveries whose pallet, parcel and MPL counts are summed on demand. resolve is
 * the central lookup. It recomputes those totals after a merge, maps ET_FORM_* names to the
 * destination or shipper field according to ET_TYPE, and stores unknown names as empty entries.
 * Scans enter through saveEntry, which writes to the local database and appends to steps, and
 * leave through getEntries, which removes duplicates and orders them for display. Event codes are
 * read once from a RuleConfig and kept on the instance.
 */
package calnevio.truckaccess.model;

import android.os.Parcel;
import android.os.Parcelable;

import calnevio.truckaccess.database.LocalDbManager;
import calnevio.truckaccess.tools.RuleConfig;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Delivery implements Parcelable, StringResolver, DataSource, Comparable {
    private HashMap<String, String> values;
    /**
     * Set by merge and cleared by computeTotals, so the totals are summed at most once per merge.
     */
    private boolean dirty;
    /**
     * Null until getItems parses MARCH_DATA the first time.
     */
    private List<Merchandise> items;
    
    /**
     * An empty list means this delivery stands alone. It is not written to the Parcel, so copies
     * lose it.
     */
    private ArrayList<Delivery> merged = new ArrayList<Delivery>();
    
    public ArrayList<ScannedItem> steps = new ArrayList<ScannedItem>();

    /**
     * Null means the code has not been fetched yet.
     */
    private String conformCode = null;
    private String reservedCode = null;
    private String nonCode = null;
    
    public static enum CheckStatus {
    	MISSING("MISSING"),
    	TEMP("TEMP"),
    	OK("OK");
    	
    	private String label = "";
    	CheckStatus(String label) {
    		this.label = label;
    	}
    	
    	@Override
    	public String toString() {
    		return label;
    	}
    }
    
    // Use this to copy a delivery : CLONING OF A DELIVERY SHOULD ALWAYS CALL THIS METHOD!!!!
    @Override
    public Object clone() {
    	return copy();
    }
    
    /**
     * The map is kept by reference, so resolve placeholders and put also write into the caller's
     * map.
     */
    public Delivery(HashMap<String, String> data) {
    	this.values = data;
    }
    
    public static final Parcelable.Creator<Delivery> CREATOR = new Parcelable.Creator<Delivery>()
    {
        public Delivery createFromParcel(Parcel in)
        {
            return new Delivery(in);
        }

        public Delivery[] newArray(int size)
        {
            return new Delivery[size];
        }
    };

    public Delivery(Parcel in)
    {
        // The read order must mirror writeToParcel: the serialized map first, then the typed list
        // of steps, which is already allocated by its field initializer.
        this.values = (HashMap<String, String>)in.readSerializable();
        in.readTypedList(steps, ScannedItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(values);
        out.writeTypedList(steps);
    }

    public boolean hasMerged() {
    	return merged != null && merged.size() > 0;
    }
    
    /**
     * The first merge replaces this record's fields with a clone of the merged delivery's fields.
     * Later merges only append to the list. This delivery is not itself added to merged.
     */
    public void merge(Delivery mergeAfter) {
    	if(!hasMerged()) {
    		// clone the record
    		this.values = (HashMap<String, String>)mergeAfter.values.clone();
    	}

    	merged.add(mergeAfter);
    	dirty = true;
    }
    
    public int getMergedCount() {
    	// A standalone delivery reports 1, and getMerged then returns this for any index, so
    	// callers can loop from 0 to the count in both cases.
    	if(!hasMerged()) return 1;
    	return merged.size();
    }
    
    public Delivery getMerged(int index) {
    	if(!hasMerged()) return this;
    	return merged.get(index);
    }
    
    // this adds the fields PAL COLIS and MPL together,
    // if more than one delivery is merged
    private void computeTotals() {
    	if(!dirty) return;
    	dirty = false;
    	
    	if(!hasMerged()) return;
    	
    	int pal = 0;
    	int colis = 0;
    	float mpl = 0;
    	
    	// Fields that fail to parse add nothing. For example, MARCH_PAL values "3", "" and "2"
    	// total 5. MPL is formatted with the default-locale NumberFormat, so 1.5 plus 2.25 gives
    	// "3.75" or "3,75" depending on the locale.
    	for(Delivery d : merged) {
    		try { pal += Integer.valueOf(d.resolve("MARCH_PAL")); } catch (Exception e) {}
    		try { colis += Integer.valueOf(d.resolve("MARCH_COLIS")); } catch (Exception e) {}
    		try { mpl += Float.valueOf(d.resolve("MARCH_MPL")); } catch (Exception e) {}
    	}
    	
    	values.put("MARCH_PAL", pal+"");
    	values.put("MARCH_COLIS", colis+"");
    	values.put("MARCH_MPL", NumberFormat.getInstance().format(mpl));
    }
    
	@Override
	public String resolve(String name) {
		String s = "";
		if(name == null) return "";
		boolean toFill = true;
		
		// Runs before the lookup so that the MARCH_* fields reflect any pending merge.
		computeTotals();
		
		if(values.containsKey(name)) {
			s = values.get(name);
			if(s == null) s = "";
			toFill = false; // already filled, except if null
		}
		
		// ET_TYPE "C" takes the _DEST field and "L" takes the _EXP field. Any other type keeps the
		// stored value or "". Derived names are recomputed on every call, even after they are
		// cached.
		if(name.equals("ET_FORM_VILLE_EXP_DEST")) {
			if("C".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_VILLE_DEST");
			} else if("L".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_VILLE_EXP");
			}
		} else if(name.equals("ET_FORM_ADR1_EXP_DEST")) {
			if("C".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_ADR1_DEST");
			} else if("L".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_ADR1_EXP");
			}
		} else if(name.equals("ET_FORM_ADR2_EXP_DEST")) {
			if("C".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_ADR2_DEST");
			} else if("L".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_ADR2_EXP");
			}
		} else if(name.equals("ET_FORM_ADR3_EXP_DEST")) {
			if("C".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_ADR3_DEST");
			} else if("L".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_ADR3_EXP");
			}
		} else if(name.equals("ET_FORM_CP_EXP_DEST")) {
			if("C".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_CP_DEST");
			} else if("L".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_CP_EXP");
			}
		} else if(name.equals("ET_FORM_CP_EXP_DEST")) {
			if("C".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_CP_DEST");
			} else if("L".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_CP_EXP");
			}
		} else if(name.equals("ET_FORM_CP_EXP_DEST_99")) {
			if("C".equals(values.get("ET_TYPE"))) {
				// These targets are not special-cased here, so they resolve as plain stored
				// fields.
				s = resolve("ET_FORM_CP_DEST_99");
			} else if("L".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_FORM_CP_EXP_99");
			}
		} else if(name.equals("ET_FORM_LIB_EXP_DEST")) {
			if("C".equals(values.get("ET_TYPE"))) {
				s = resolve("ET_LIB_DEST");
			} else if("L".equals(values.get("ET_TYPE"))) {
				try {
					s = resolve("ET_LIB_EXP");
				} finally {
				}
			}
		}
		
		// A name seen for the first time is stored with its result, so later containsKey checks
		// succeed for it.
		if(toFill) {
			// initialize the entry
			values.put(name, s);
		}
		
		return s;
	}

	public void put(String name, String value) {
		values.put(name, value);
	}
	
	@Override
	public int compareTo(Object arg0) {
		// Compares ET_ORDRE as numbers, falling back to strings when either side is not numeric.
		// A missing ET_ORDRE on either side throws.
		String right = ((Delivery)arg0).values.get("ET_ORDRE").toString();
		String left = this.values.get("ET_ORDRE").toString();
		// Trimming lets " 12" compare as 12 against "3". As strings, "12" would sort before "3".
		try {
			return Long.valueOf(left.trim()).compareTo(Long.valueOf(right.trim()));
		} catch (NumberFormatException e) {
			return left.compareTo(right);
		}
	}

	@Override
	public List<ScannedItem> getEntries() {
		List<ScannedItem> items = new ArrayList<ScannedItem>();
		
		List<ScannedItem> zeroItems = new ArrayList<ScannedItem>();
		List<String> zeroSameBar = new ArrayList<String>();
		for(ScannedItem i : steps) {
			if(i.isZeroDate()) {
				String cb = i.getCb();
				if(!zeroSameBar.contains(cb)) {
					zeroItems.add(i);
					zeroSameBar.add(cb);
				}
			}
		}
		
		List<ScannedItem> scannedItems = new ArrayList<ScannedItem>();
		List<String> scannedSameBar = new ArrayList<String>();
		for(ScannedItem i : steps) {
			if(!i.isZeroDate()) {
				String cb = i.getCb();
				if(!scannedSameBar.contains(cb)) {
					if(zeroSameBar.contains(cb)) {
						for(ScannedItem i2: zeroItems) {
							if(i2.getCb().equals(cb)) {
								// The loop breaks right after the removal, so iteration never
								// continues over the modified list.
								zeroItems.remove(i2);
								break;
							}
						}
						zeroSameBar.remove(cb);
						// This changes the item held in steps, so the flag stays on it and is
						// written to Parcels.
						i.setChecked(true);
					}
					scannedItems.add(i);
					scannedSameBar.add(cb);
				}
			}
		}
		
		Collections.sort(zeroItems, new Comparator<Object>() {
		    
			@Override
			public int compare(Object o1, Object o2) {
				return compareByCb((ScannedItem)o1, (ScannedItem)o2);
			}

			public int compareByCb(ScannedItem o1, ScannedItem o2) {
			    return o1.getCb().compareTo(o2.getCb());
			}
		});
		Collections.sort(scannedItems, new Comparator<Object>() {
		    
			@Override
			public int compare(Object o1, Object o2) {
				return compareByState((ScannedItem)o1, (ScannedItem)o2);
			}

			public int compareByState(ScannedItem o1, ScannedItem o2) {
			    Boolean so1 = o1.isChecked();
			    Boolean so2 = o2.isChecked();
			    // Comparing so2 to so1 puts checked items first. Within each group, the newest
			    // date comes first.
			    int ret = so2.compareTo(so1);
			    if(ret != 0) {
			        return ret;
			    }
			    return o2.getDate().compareTo(o1.getDate());
			}
		});
		items.addAll(zeroItems);
		items.addAll(scannedItems);
		
		return items;
	}

	@Override
	public boolean hasEntry(String cb) {
		for(ScannedItem i : steps) {
			// Only real scans count. A zero-date entry for the same barcode does not.
			if(!i.isZeroDate() && i.getCb().equals(cb)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void saveEntry(String cb, List<String> commandeIds) {
        LocalDbManager db = LocalDbManager.getHelper();
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        
        // The scan is recorded only when there is no order filter or the filter contains this
        // delivery's order. Otherwise nothing is saved. The row id returned by addCb becomes the
        // item id that removeEntry later marks deleted.
        if(commandeIds == null || commandeIds.isEmpty() || commandeIds.contains(resolve("ET_ID_COMMANDE"))) {
            long ret = db.addCb(resolve("ET_ID_WEB"), resolve("ET_ID_COMMANDE"), cb, dateTime);
            
            // add the step to the list of steps
            ScannedItem step = new ScannedItem((int) ret, resolve("ET_ID_WEB"), resolve("ET_ID_COMMANDE"), cb, dateTime, false);
            steps.add(step);
        }
	}
	
	@Override
	public void removeEntry(ScannedItem step) {
        LocalDbManager db = LocalDbManager.getHelper();

        List<ScannedItem> itemsToRemove = new ArrayList<ScannedItem>();
		for(ScannedItem i: steps) {
			if(!i.isZeroDate() && i.getCb().equals(step.getCb())) {
                int id = i.getId();
                itemsToRemove.add(i);
				db.markCbDeleted(id);
			}
		}

        if(!itemsToRemove.isEmpty()) {
            steps.removeAll(itemsToRemove);
        }
	}

	@Override
	public HashMap<String, List<Pattern>> buildPatternMap(String from, String separator, String pattern) {
        HashMap<String, List<Pattern>> patterns = new HashMap<String, List<Pattern>>();
        
        List<Pattern> boxPattern = new ArrayList<Pattern>();

        String provider = this.resolve(from);
        if(provider == null || provider.trim().isEmpty()) return patterns;

        List<String> separateurs;
        if(separator != null) {
            separateurs = Arrays.asList(provider.split(java.util.regex.Pattern.quote(separator)));
        } else {
            separateurs = new ArrayList<String>();
            separateurs.add(provider);
        }

        for(String s2 : separateurs) {
			Pattern p = Pattern.compile(pattern.replace("{VALUE}", s2));
			boxPattern.add(p);
		}
        
       	patterns.put(this.resolve("ET_ID_COMMANDE"), boxPattern);
       	return patterns;
	}
	
	public List<Merchandise> getItems() {
		// Parsing happens once. Later changes to MARCH_DATA do not change the list.
		if(items == null) {
			items = new ArrayList<Merchandise>();
			
			// parse the marchandises record
			parseMarches();
		}
		
		return items;
	}
	
	public Delivery copy() {
		// Round-trips through a Parcel, so the copy gets its own deserialized map and steps.
		// Merged deliveries, items and cached codes start fresh.
		Parcel p = Parcel.obtain();
		p.writeValue(this);
		p.setDataPosition(0);
		Delivery d = (Delivery) p.readValue(Delivery.class.getClassLoader());
		p.recycle();
		return d;
	}
	
	private void parseMarches() {
		// parse the marchandises record
		String march_data = resolve("MARCH_DATA");
		if(march_data == null || march_data.equals("")) return;
		String[] marchKeys = new String[]{"MARCH_CODE", "MARCH_LIB", "MARCH_PAL", "MARCH_COLIS", "MARCH_KG", "MARCH_UM", "MARCH_MPL", "MARCH_PALSOL"};
		
		// MARCH_DATA holds eight colon-separated columns in marchKeys order, each a
		// comma-separated list with one value per item. The -1 limit keeps trailing empty columns.
		// Example: "A,B:L1,L2:1:::::" yields A with pallet 1 and B with pallet "".
		String[] values = march_data.split(":", -1);
		// not enough parts: nothing to parse
		if(values.length < marchKeys.length) return;
		String[][] marchs = new String[marchKeys.length][];
		
		for(int i = 0; i < marchKeys.length; i++) {
			marchs[i] = values[i].split(",");
		}
		
		// The MARCH_CODE column sets how many items are built. Shorter columns fill the gaps with
		// "".
		for(int i = 0; i < marchs[0].length; i++) {
			HashMap<String, String> marchValues = new HashMap<String, String>();
			for(int j = 0; j < marchKeys.length; j++) {
				if(marchs[j].length > i) {
					marchValues.put(marchKeys[j], marchs[j][i]);
				} else {
					// missing value for this item
					marchValues.put(marchKeys[j], "");
				}
			}
			items.add(new Merchandise(marchValues));
		}
	}
	
	// check if the truck tour is ok
	public CheckStatus checkTourStatus() {
		LocalDbManager db = LocalDbManager.getHelper();
		
		// if the controle tournee field is already positively filled, return the TRUE value
		if(this.resolve("TOURNEE_EVT").equals("YES")) {
			return CheckStatus.OK;
		}
		
		// control event type for the step type
		String typeEvt = "";
		if(this.resolve("ET_TYPE").equals("C")) {
			typeEvt = "CONTROLE_TOURNEE_C";
		} else if(this.resolve("ET_TYPE").equals("L")) {
			typeEvt = "CONTROLE_TOURNEE_D";
		} else if(this.resolve("ET_TYPE").equals("M")) {
			typeEvt = "CONTROLE_TOURNEE_M";
		}
		
		if(db.hasEvtOfVoyage(this.resolve("ET_ID_VOYAGE"), typeEvt)) {
			this.put("TOURNEE_EVT", "YES");
			return CheckStatus.OK;
		}
		
		// control temporaire
		if((this.resolve("ET_TYPE").equals("C") && db.hasEvtOfVoyage(this.resolve("ET_ID_VOYAGE"), "CONTROLE_TOURNEE_C_TEMP"))
		|| (this.resolve("ET_TYPE").equals("L") && db.hasEvtOfVoyage(this.resolve("ET_ID_VOYAGE"), "CONTROLE_TOURNEE_D_TEMP"))
		|| (this.resolve("ET_TYPE").equals("M") && db.hasEvtOfVoyage(this.resolve("ET_ID_VOYAGE"), "CONTROLE_TOURNEE_M_TEMP"))) {
			return CheckStatus.TEMP;
		}
		
		// aucun
		return CheckStatus.MISSING;
	}
	
	/* find the quai of this step: cached value first,
	 * then the last event of the step in db, then the QUAI_EVT property
	 */
	public String getQuai() {
		LocalDbManager db = LocalDbManager.getHelper();
		String quai;
		
		// search QUAI_EVT_LOCAL PROPERTY, already cached
		quai = resolve("QUAI_EVT_LOCAL");
		// Only a quai found in the database is cached in QUAI_EVT_LOCAL. The QUAI_EVT fallback is
		// not, so the database is queried again on each call that reaches it.
		if(quai != null && !quai.equals("")) {
			return quai;
		}
		
		// search the last event of the step in db
		HashMap<String, String> potQuai = db.findLastEvtForEtape(this.resolve("ET_ID_WEB"), true);
		if(potQuai != null) {
			quai = potQuai.get("EVT_ETAT");
		}
		if(quai != null && !quai.equals("")) {
			// a quai has been found, cache it and return it
			put("QUAI_EVT_LOCAL", quai);
			return quai;
		}
		
		// search QUAI_EVT PROPERTY
		quai = resolve("QUAI_EVT");
		if(quai != null && !quai.equals("")) {
			return quai;
		}
		
		// all methods have failed and no quai could be found
		return "";
	}

	public String getConformCode(RuleConfig c) {
		if(conformCode == null) {
			// The config is pointed at this delivery before reading. The result is then kept for
			// this instance's lifetime, even if fields or the config change later. The two methods
			// below follow the same pattern.
			c.setRecord(this);
			conformCode = c.getDataString("codeEvtConforme", "");
		}
		return conformCode;
	}
	
	public String getReservedCode(RuleConfig c) {
		if(reservedCode == null) {
			c.setRecord(this);
			reservedCode = c.getDataString("codeEvtReserve", "");
		}
		return reservedCode;
	}
	
	public String getNonCode(RuleConfig c) {
		if(nonCode == null) {
			c.setRecord(this);
			nonCode = c.getDataString("codeEvtNon", "");
		}
		return nonCode;
	}
}
