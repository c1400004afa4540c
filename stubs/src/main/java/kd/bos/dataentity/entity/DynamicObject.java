// Stand-in of the host platform's data row for running the plug-ins without the platform.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.host.Tables;

/** Map-backed row; a ref holds the referenced row or only its id (then loaded at get time). */
public class DynamicObject implements Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties().values()) {
            values.put(p.getName(), ((DataEntityProperty) p).newDefault());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Dotted paths walk refs ("creator.name"); "x_id" is a ref's id; through an entry the first row is read. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return own(path);
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        DataEntityProperty p = prop(head);
        if (p != null && p.isRef() && "id".equals(rest)) {
            return refId(head);
        }
        Object v = own(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            v = rows.isEmpty() ? null : rows.get(0);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
    }

    public void set(String path, Object value) {
        DataEntityProperty p = prop(path);
        if (p == null && path.endsWith("_id")) {
            p = prop(path.substring(0, path.length() - 3));
            p = p != null && p.isRef() ? p : null;
        }
        if (p == null) {
            throw unknown(path);
        }
        values.put(p.getName(), p.convert(value));
    }

    public String getString(String path) {
        Object v = scalar(path);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String path) {
        Object v = scalar(path);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || String.valueOf(v).trim().isEmpty() ? 0L : Long.parseLong(String.valueOf(v).trim());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object v = scalar(path);
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = scalar(path);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v).trim());
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    public LocaleString getLocaleString(String path) {
        return new LocaleString(getString(path));
    }

    /** The id (Long), 0L while the row is new. */
    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Number ? ((Number) id).longValue() : 0L;
    }

    private DataEntityProperty prop(String name) {
        return (DataEntityProperty) type.getProperty(name);
    }

    private Object own(String name) {
        DataEntityProperty p = prop(name);
        if (p == null) {
            DataEntityProperty ref = name.endsWith("_id") ? prop(name.substring(0, name.length() - 3)) : null;
            if (ref != null && ref.isRef()) {
                Long id = refId(ref.getName());
                return id == null ? 0L : id;
            }
            throw unknown(name);
        }
        if (!values.containsKey(name)) {
            values.put(name, p.newDefault());
        }
        Object v = values.get(name);
        if (p.isRef() && v != null && !(v instanceof DynamicObject)) {
            String entity = p.getEntity() != null ? p.getEntity() : getString(p.getEntityField());
            // A ref stored only as its id is looked up through the host's in-memory tables the
            // first time it is read, and the found row then replaces the id in the map; if no row
            // is found, null comes back and the id stays stored. The platform's own row is filled
            // by its data services instead and does not read from these tables.
            DynamicObject row = entity == null || entity.isEmpty() ? null : Tables.load(entity, v);
            if (row != null) {
                values.put(name, row);
            }
            return row;
        }
        return v;
    }

    /** Id of the ref held in field name, null when empty. */
    private Long refId(String name) {
        Object v = values.get(name);
        long id = v instanceof DynamicObject ? (Long) ((DynamicObject) v).getPkValue() : v == null ? 0L : ((Number) v).longValue();
        return id == 0L ? null : id;
    }

    /** Value for the typed getters: a ref gives its id. */
    private Object scalar(String path) {
        DataEntityProperty p = prop(path);
        Object v = p != null && p.isRef() ? refId(path) : get(path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private KDBizException unknown(String name) {
        return new KDBizException("Unknown field " + name + " of " + type.getName());
    }
}
