// Stand-in of the host platform's entry row batch for the plug-ins that add entry rows in one go.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields;
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = new ArrayList<>(Arrays.asList(fields));
    }

    // Appends a row: values in the order of the fields.
    public TableValueSetter addRow(Object... values) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length; i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
        return this;
    }

    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        rows.get(row).put(field, value);
    }

    // Field name to value, one map per row.
    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
