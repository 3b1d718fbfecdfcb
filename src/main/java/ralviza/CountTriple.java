package ralviza;

/**
 * Counters for deep, light and awake sleep; each starts at zero.
 */
public class CountTriple {

	public int deepCount;
	public int lightCount;
	public int awakeCount;
	
}
