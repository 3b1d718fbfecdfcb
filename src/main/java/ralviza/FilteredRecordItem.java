package ralviza;

/**
 * A record shown on behalf of a family member. Screens opened with it only show the data: they
 * offer no editing, deleting, favourite or share.
 */
public class FilteredRecordItem extends FamilyMonthReport {

    private static final long serialVersionUID = 1L;

    public FilteredRecordItem(HomeSubDataModel item, String uid) {
        super(item, uid);
    }

    public FilteredRecordItem(HomeSubDataModel item, FamilyFriendManager.FamilyFriend friend) {
        super(item, friend.uid);
    }

    public FilteredRecordItem(DataRecord record, String uid) {
        super(record, uid);
    }
}
