/*
 * Checks the event catalogue. Before any data it gives the code itself as the label. After sys_evt
 * rows are applied through the tables-update batch item, it answers label, scenario, closure and
 * named flags from them.
 */
package calnevio.truckaccess.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import calnevio.truckaccess.HostTest;
import calnevio.truckaccess.service.BatchUpdater.BatchItem;
import calnevio.truckaccess.service.BatchUpdater.ResponseValue;

public class EventTableTest extends HostTest {

	/** The catalogue answers from the sys_evt rows that the GET_TABLES_UPDATE item stores. */
	@Test
	public void answersFromStoredSysEvt() {
		assertEquals("INCIDENT", EventTable.getEventLabel("INCIDENT"));
		// After the data, an empty result is applied as well; the assertions show that it leaves
		// the stored rows in place.
		BatchItem tables = new TableSync().createTablesUpdateHandler();
		tables.applyResult(new ResponseValue("{\"sys_evt\":{\"checksum\":\"c1\",\"data\":["
				+ "{\"EVT_CODE\":\"INCIDENT\",\"EVT_LIB\":\"Incident\",\"EVT_SCENARIO\":\"incident\",\"EVT_CLOTURE\":\"YES\"},"
				+ "{\"EVT_CODE\":\"ATTENTE\",\"EVT_LIB\":\"Attente\",\"EVT_FLAGS\":{\"onceonly\":true}}]}}"));
		tables.applyResult(new ResponseValue("{}"));

		assertEquals("Incident", EventTable.getEventLabel("INCIDENT"));
		assertEquals("incident", EventTable.getScenario("INCIDENT", null));
		assertEquals(EventTable.TriState.YES, EventTable.getEventClosure("INCIDENT"));
		// ATTENTE has no EVT_CLOTURE yet reads NO, and it has no EVT_SCENARIO, so getScenario
		// gives null for it.
		assertEquals(EventTable.TriState.NO, EventTable.getEventClosure("ATTENTE"));
		assertTrue(EventTable.getEventFlag("ATTENTE", "onceonly", false));
		assertEquals("ATTENTE", EventTable.findEventWithFlag("onceonly"));
		assertNull(EventTable.getScenario("ATTENTE", null));
	}
}
