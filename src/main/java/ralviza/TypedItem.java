/*
 * Wraps a blood pressure record and reports it as type 18.
 */
package ralviza;

public class TypedItem extends RecordWrapper {
	
	public TypedItem(BloodPressureRecord record) {
		super(record);
	}

	@Override
	public int getType() {
		return 18;
	}
}
