/*
 * Checks Delivery's ordering and its parsing of packed goods data; each delivery is built from a
 * one-entry map.
 */
package calnevio.truckaccess.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class DeliveryTest {

	private static Delivery delivery(String key, String value) {
		HashMap<String, String> data = new HashMap<>();
		data.put(key, value);
		return new Delivery(data);
	}

	/** A tour's stops follow their number: the ninth comes before the tenth. */
	@Test
	public void stopsSortByNumber() {
		List<Delivery> tour = new ArrayList<>();
		tour.add(delivery("ET_ORDRE", "10"));
		tour.add(delivery("ET_ORDRE", "9"));
		// Text order would put 10 first, so 9 in front shows that the comparison is numeric.
		Collections.sort(tour);
		assertEquals("9", tour.get(0).resolve("ET_ORDRE"));
	}

	/** Goods are read when their last column is empty for every item. */
	@Test
	public void goodsWithEmptyLastColumnAreRead() {
		// Colon-separated fields that end in an empty one after the final colon still yield one
		// item with its label.
		List<Merchandise> items = delivery("MARCH_DATA", "AUTRE:Colis pharmacie:1:4:40:COL:0.4:").getItems();
		assertEquals(1, items.size());
		assertEquals("Colis pharmacie", items.get(0).resolve("MARCH_LIB"));
	}
}
