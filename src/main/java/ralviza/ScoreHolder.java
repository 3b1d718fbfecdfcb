/*
 * Contract for objects that report a score, level, start and end time.
 */
package ralviza;

public interface ScoreHolder {

	public float getScore();

	public int getLevel();

	public long getStartTime();

	public long getEndTime();

	public void setEndTime(long timestamp);

	public void setScore(float score);
}
