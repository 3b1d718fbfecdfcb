package ralviza;

/**
 * Device status packet: battery power (0 to 100), status and extra byte; each starts at zero.
 */
public class CountTriple {

	public int power;
	public int status;
	public int extra;
	
}
