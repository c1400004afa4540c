// Stand-in of the host platform's selected list row for the plug-ins that read list selections.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String number;

    public ListSelectedRow(Object primaryKeyValue, String number) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    // Text form as a JSON array of the key, e.g. ["1001"].
    @Override
    public String toString() {
        return "[\"" + primaryKeyValue + "\"]";
    }
}
