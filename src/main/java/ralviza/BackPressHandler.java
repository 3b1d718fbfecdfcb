/*
 * Asked whether a back press may go ahead; ManualMeasureFragment2 answers false while its note
 * editor has focus.
 */
package ralviza;

public interface BackPressHandler {
	public boolean allowsBack();
}
