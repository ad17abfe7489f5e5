/*
 * Single-method contract that turns a variable name into its string value.
 */
package calnevio.truckaccess.model;

public interface StringResolver {
	public String resolve(String setting);
}
