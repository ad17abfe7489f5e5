/*
 * A mutable generic key/value holder whose toString shows only the value, so displaying a pair
 * prints its value and throws NullPointerException when the value is null.
 */
package calnevio.truckaccess.tools;

public class KeyValuePair<K, V> {
	private K key;
	private V value;

	public KeyValuePair(K key, V value){
		this.key = key;
		this.value = value;
	}
	
	public K getKey() { return key; }
	public void setKey(K key) { this.key = key; }
	public V getValue() { return value; }
	public void setValue(V value) { this.value = value; }

	@Override
	public String toString() { return value.toString(); }
}
