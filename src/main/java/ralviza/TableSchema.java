/*
 * Describes one SQLite table by name, column list and optional indexed columns, and turns that
 * description into CREATE TABLE and CREATE INDEX statements. Both kinds of statement use if not
 * exists, so running them against a database that already has the table or index does nothing.
 */
package ralviza;

public final class TableSchema {

    private String name;

    private ColumnInfo[] columns;

    private String[] indexColumns;

    public TableSchema(String name, ColumnInfo[] columns) {
        this(name, columns, null);
    }

    public TableSchema(String name, ColumnInfo[] columns, String[] indexColumns) {
        this.name = name;
        this.columns = columns;
        this.indexColumns = indexColumns;
    }

    public String getName() {
        return name;
    }

    public String getCreateTableSql() {
        return "CREATE TABLE if not exists " + name + " (" + getColumnsDefinition() + ")";
    }

    public String[] getCreateIndexSql() {
        // Returns null rather than an empty array when there are no index columns; the helpers
        // above check for null before looping.
        if (indexColumns == null || indexColumns.length == 0) {
            return null;
        }
        String[] result = new String[indexColumns.length];
        for (int i = 0; i < indexColumns.length; i++) {
            String column = indexColumns[i];
            StringBuilder builder = new StringBuilder();
            // Example: table t with index column c gives CREATE INDEX if not exists idx_t_c on t
            // (c).
            builder.append("CREATE INDEX if not exists ").append("idx_").append(name).append("_").append(column)
                    .append(" on ").append(name).append(" (").append(column).append(")");
            result[i] = builder.toString();
        }
        return result;
    }

    public String getColumnsDefinition() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            // Each column is written as name, a space and the type, then a space and the
            // constraint only when one is set; for example, columns id integer with constraint
            // primary key and value text give "id integer primary key,value text".
            builder.append(columns[i].getName()).append(" ").append(columns[i].getType());
            if (columns[i].getConstraint() != null) {
                builder.append(" ").append(columns[i].getConstraint());
            }
            // Adds a comma after every column but the last, with no space.
            if (i < columns.length - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }
}
