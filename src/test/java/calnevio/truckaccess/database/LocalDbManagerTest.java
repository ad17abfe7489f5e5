/*
 * Feeds one planning update into the local database, then adds an event and reads the step back.
 * The update holds a step and its goods in the form the sync supplies. USER_CORRESP is first set
 * to CH01, the step's ET_CHAUFFEUR. The loaded step is then expected to carry the event's state,
 * its goods and two event groups in order.
 */
package calnevio.truckaccess.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.junit.Test;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.model.Etape;
import calnevio.truckaccess.service.WebServiceClient;
import calnevio.truckaccess.tools.PreferenceStore;

public class LocalDbManagerTest extends HostTest {

	/** The database made from DbSchema takes a step with its goods as the sync feeds them and an event, and gives them back. */
	@Test
	public void stepWithGoodsAndEvents() throws Exception {
		LocalDbManager db = LocalDbManager.getHelper();
		assertEquals("http://localhost/index.php", PreferenceStore.getSetting(app, 11, "SRV_URL"));
		PreferenceStore.putSetting(app, 11, "USER_CORRESP", "CH01");
		db.processPlanningUpdate(WebServiceClient.parseRecordsByKey(new JSONArray("[{\"NEW\":{\"ET_ID_WEB\":\"5001\",\"ET_ID_ORIG\":\"OT1\","
				+ "\"ET_ID_COMMANDE\":\"CMD1\",\"ET_TYPE\":\"C\",\"ET_SOUS_TYPE\":\"T\",\"ET_CHAUFFEUR\":\"CH01\",\"ET_LIB\":\"Entrepôt\",\"ET_DATE\":\"15/01/2025\"}},"
				+ "{\"MARCH\":{\"MARCH_ID_ORIG\":\"M1\",\"MARCH_ET_ID_COMMANDE\":\"CMD1\",\"MARCH_ET_ID_ORIG\":\"OT1\",\"MARCH_TYPE\":\"C\",\"MARCH_LIB\":\"Farine\"}}]"), ""),
				"GET_PLANNING_UPDATE");
		// Event state 2 on web id 5001 is expected to become the step's ET_ETAT.
		db.addEvent("5001", "2", "15/01/2025", "08:00", true, null, null);

		Etape step = db.loadNextEtape(true);
		assertEquals("Entrepôt", step.resolve("ET_LIB"));
		assertEquals("2", step.resolve("ET_ETAT"));
		assertEquals("Farine", step.getMassifMarchandises().get(0).resolve("MARCH_LIB"));
		// the reception event (0) that the update writes, then ours
		assertEquals("0", step.groups.get(0).state);
		assertEquals("2", step.groups.get(1).state);
		// The full step list must also contain at least this step.
		assertFalse(db.loadEtapes(true, true, null, null).isEmpty());
	}
}
