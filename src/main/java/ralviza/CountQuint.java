/*
 * Holds five public int tallies: deep, light, awake, REM and unknown.
 */
package ralviza;

public class CountQuint {

	public int deepCount;
	public int lightCount;
	public int awakeCount;
	public int remCount;
	public int unknownCount;
	
}
