package ralviza;

/**
 * A record of a family member: the row's data plus the key (the member's uid) under which the
 * member's records are stored, so neighbours and details are read from the member's data.
 */
public class FamilyMonthReport extends HomeSubDataModel {

    private static final long serialVersionUID = 1L;

    private String monthKey;

    public FamilyMonthReport(DataRecord record, String monthKey) {
        super(record);
        this.monthKey = monthKey;
    }

    public FamilyMonthReport(HomeSubDataModel item, String monthKey) {
        setItemId(item.getItemId());
        setType(item.getType());
        setTime(item.getTime());
        timeZone = item.timeZone;
        favorite = item.favorite;
        setValue(item.getValue());
        setSequence(item.getSequence());
        this.monthKey = monthKey;
    }

    public String getMonthKey() {
        return monthKey;
    }

    /**
     * The member this record belongs to, or null when the member is no longer known.
     */
    public FamilyFriendManager.FamilyFriend getFilterConfig() {
        return FamilyFriendManager.getInstance().getFriend(monthKey);
    }
}
