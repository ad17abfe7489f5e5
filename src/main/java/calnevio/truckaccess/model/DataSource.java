/*
 * Contract for a store of scanned codes: entries can be checked, saved with their commande ids,
 * removed and listed, and maps of regex pattern lists built from three strings.
 */
package calnevio.truckaccess.model;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public interface DataSource {

	public void removeEntry(ScannedItem item);

	public void saveEntry(String code, List<String> commandeIds);

	public HashMap<String, List<Pattern>> buildPatternMap(String codes,
			String exceptions, String transco);

	public boolean hasEntry(String code);

    // ****************************
    // Setters / Getters
    // ****************************
    public List<ScannedItem> getEntries();

}
