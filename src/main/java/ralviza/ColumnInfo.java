package ralviza;

/**
 * One column of a table: its name, SQLite type and an optional constraint such as
 * "primary key autoincrement". TableSchema turns a list of these into CREATE TABLE SQL.
 */
public final class ColumnInfo {

    private final String name;

    private final String type;

    private final String constraint;

    public ColumnInfo(String name, String type) {
        this(name, type, null);
    }

    public ColumnInfo(String name, String type, String constraint) {
        this.name = name;
        this.type = type;
        this.constraint = constraint;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getConstraint() {
        return constraint;
    }
}
