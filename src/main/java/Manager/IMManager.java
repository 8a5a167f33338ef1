/*
 * Holds an empty per-instance user string; init does nothing.
 */
package Manager;

public class IMManager {
	
	String user = new String();
	
	public void init()
	{
	}
	
}
