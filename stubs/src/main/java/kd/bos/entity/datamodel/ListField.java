// Stand-in of the host platform's list field for the plug-ins that supply list rows.
package kd.bos.entity.datamodel;

public class ListField {
    private final String key;
    private String fieldName;
    private String entityName;

    public ListField(String key) {
        this.key = key;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
