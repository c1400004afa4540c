// Stand-in of the host platform's database for running the plug-ins without the platform.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

/**
 * In-memory tables: per table, id to a stored map of field values (refs as ids, entries as lists of maps).
 * A stored map is never changed, only replaced, so a snapshot copies the maps of ids.
 */
public final class Tables {

    /**
     * Ids count up one by one from this value and start again here after clear(), where the
     * platform hands out long ids from its own generator.
     */
    private static final long FIRST_ID = 100001L;
    private static Map<String, TreeMap<Long, Map<String, Object>>> tables = new HashMap<>();
    private static long nextId = FIRST_ID;
    // Tables whose deletes the database refuses (set by whoever plays the host).
    public static final Set<String> REFUSE_DELETE = new HashSet<>();

    private Tables() {
    }

    public static DynamicObject newRow(String entity) {
        return new DynamicObject(Metadata.entity(entity));
    }

    /** Stores the row (over the fields of its type), giving ids to it and its entry rows when 0; returns its id. */
    public static synchronized Object save(DynamicObject row) {
        MainEntityType type = (MainEntityType) row.getDynamicObjectType();
        Long id = giveIds(row);
        TreeMap<Long, Map<String, Object>> table = table(type.getTable());
        Map<String, Object> stored = table.get(id);
        stored = stored == null ? new HashMap<String, Object>() : new HashMap<>(stored);
        stored.putAll(toStored(row));
        table.put(id, stored);
        return id;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> stored = table(Metadata.tableOf(entity)).get(toId(pk));
        return stored == null ? null : toRow(Metadata.entity(entity), stored);
    }

    /** Fresh copies of the rows matching every filter (null filters ignored), sorted by orderBy or by id. */
    public static synchronized DynamicObject[] query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> stored : table(Metadata.tableOf(entity)).values()) {
            DynamicObject row = toRow(Metadata.entity(entity), stored);
            if (matches(row, filters)) {
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> one = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
                one = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one;
                order = order == null ? one : order.thenComparing(one);
            }
            rows.sort(order);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        if (REFUSE_DELETE.contains(Metadata.tableOf(entity))) {
            throw new KDBizException("Delete refused on " + entity);
        }
        int count = 0;
        for (DynamicObject row : query(entity, filters, null)) {
            table(Metadata.tableOf(entity)).remove((Long) row.getPkValue());
            count++;
        }
        return count;
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
        nextId = FIRST_ID;
        REFUSE_DELETE.clear();
    }

    public static synchronized Object snapshot() {
        return copy(tables);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = copy((Map<String, TreeMap<Long, Map<String, Object>>>) snapshot);
    }

    private static Map<String, TreeMap<Long, Map<String, Object>>> copy(Map<String, TreeMap<Long, Map<String, Object>>> from) {
        Map<String, TreeMap<Long, Map<String, Object>>> copy = new HashMap<>();
        for (Map.Entry<String, TreeMap<Long, Map<String, Object>>> e : from.entrySet()) {
            copy.put(e.getKey(), new TreeMap<>(e.getValue()));
        }
        return copy;
    }

    private static TreeMap<Long, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new TreeMap<>());
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static long toId(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(String.valueOf(pk).trim());
    }

    private static Long giveIds(DynamicObject row) {
        if ((Long) row.getPkValue() == 0L) {
            row.set("id", nextId++);
        }
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties().values()) {
            if (((DataEntityProperty) p).isCollection()) {
                for (DynamicObject child : row.getDynamicObjectCollection(p.getName())) {
                    giveIds(child);
                }
            }
        }
        return (Long) row.getPkValue();
    }

    private static Map<String, Object> toStored(DynamicObject row) {
        Map<String, Object> stored = new HashMap<>();
        for (IDataEntityProperty ip : row.getDynamicObjectType().getProperties().values()) {
            DataEntityProperty p = (DataEntityProperty) ip;
            String name = p.getName();
            if (p.isRef()) {
                long id = (Long) row.get(name + "_id");
                stored.put(name, id == 0L ? null : id);
            } else if (p.isCollection()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject child : row.getDynamicObjectCollection(name)) {
                    rows.add(toStored(child));
                }
                stored.put(name, rows);
            } else if (!"runtime".equals(p.getKind())) {
                stored.put(name, row.get(name));
            }
        }
        return stored;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toRow(DynamicObjectType type, Map<String, Object> stored) {
        DynamicObject row = new DynamicObject(type);
        for (IDataEntityProperty ip : type.getProperties().values()) {
            DataEntityProperty p = (DataEntityProperty) ip;
            Object v = stored.get(p.getName());
            if (v == null) {
                continue;
            }
            if (p.isCollection()) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(p.getName());
                for (Map<String, Object> child : (List<Map<String, Object>>) v) {
                    rows.add(toRow(p.getRowType(), child));
                }
            } else {
                row.set(p.getName(), v);
            }
        }
        return row;
    }
}
