// Stand-in of the host platform's entity property for running the plug-ins without the platform.
package kd.bos.dataentity.metadata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** One field: kind is text, long, int, decimal, boolean, date, datetime, ref, mulref, entry or runtime. */
public class DataEntityProperty implements IDataEntityProperty, Serializable {

    private final String name;
    private final String kind;
    private final String entity;
    private final String entityField;
    private final DynamicObjectType rowType;
    private final Object defaultValue;

    public DataEntityProperty(String name, String kind, String entity, String entityField,
                              DynamicObjectType rowType, Object defaultValue) {
        this.name = name;
        this.kind = kind;
        this.entity = entity;
        this.entityField = entityField;
        this.rowType = rowType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** Referenced entity number (ref, mulref), or null when given by {@link #getEntityField()}. */
    public String getEntity() {
        return entity;
    }

    /** Sibling field whose value is the referenced entity number. */
    public String getEntityField() {
        return entityField;
    }

    /** Row type of an entry or mulref. */
    public DynamicObjectType getRowType() {
        return rowType;
    }

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulref".equals(kind);
    }

    public Object newDefault() {
        switch (kind) {
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "entry":
            case "mulref": return new DynamicObjectCollection(rowType);
            default: return defaultValue;
        }
    }

    /** Converts a value given to set() into the stored form (refs: a row or its id). */
    public Object convert(Object v) {
        String s = v == null ? "" : String.valueOf(v).trim();
        switch (kind) {
            case "long":
                return v instanceof Number ? (Object) ((Number) v).longValue() : v == null || s.isEmpty() ? 0L : Long.valueOf(s);
            case "int":
                return v instanceof Number ? (Object) ((Number) v).intValue() : v == null || s.isEmpty() ? 0 : Integer.valueOf(s);
            case "decimal":
                return v instanceof BigDecimal || v == null ? v : new BigDecimal(s);
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(s) || "true".equalsIgnoreCase(s);
            case "text":
                return v == null ? null : String.valueOf(v);
            case "ref":
                if (v == null || v instanceof DynamicObject) {
                    return v;
                }
                return s.isEmpty() || "0".equals(s) ? null : (Object) Long.valueOf(s);
            case "entry":
            case "mulref":
                return toRows(v);
            default:
                return v;
        }
    }

    private DynamicObjectCollection toRows(Object v) {
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType() == rowType) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        Collection<?> items = v instanceof Collection ? (Collection<?>) v
                : v instanceof Object[] ? Arrays.asList((Object[]) v) : v == null ? Collections.emptyList() : Collections.singletonList(v);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType() == rowType) {
                rows.add((DynamicObject) item);
            } else {
                // a mulref value given as its referenced rows or ids
                rows.addNew().set("fbasedataid", item);
            }
        }
        return rows;
    }
}
