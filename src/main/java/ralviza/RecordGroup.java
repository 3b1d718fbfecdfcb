package ralviza;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One day of a family member's records for FamilyMemberActivity. The day is a yyyyMMdd key, so
 * groups sort by plain string comparison, newest day first. Children are kept in the records'
 * own order.
 */
public class RecordGroup implements Comparable<RecordGroup> {
    private String day;
    private final ArrayList<HomeSubDataModel> children = new ArrayList<HomeSubDataModel>();

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public ArrayList<HomeSubDataModel> getChildren() {
        return children;
    }

    @SuppressWarnings("unchecked")
    public void addChild(HomeSubDataModel child) {
        children.add(child);
        Collections.sort(children);
    }

    @Override
    public int compareTo(RecordGroup another) {
        String mine = day == null ? "" : day;
        String other = another.day == null ? "" : another.day;
        return other.compareTo(mine);
    }
}
