// Stand-in of the host platform's query filter for running the plug-ins without the platform.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.exception.KDBizException;

/** One condition plus and/or chained filters, evaluated left to right on rows. */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value instanceof Collection ? new ArrayList<Object>((Collection<?>) value) : value;
    }

    public QFilter and(QFilter filter) {
        // a null filter adds no condition
        if (filter != null) {
            chain.add(new Object[]{Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        chain.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean match(DynamicObject row) {
        boolean result = test(row);
        for (Object[] link : chain) {
            boolean next = ((QFilter) link[1]).match(row);
            result = (Boolean) link[0] ? result && next : result || next;
        }
        return result;
    }

    /** Order of two field values: nulls first, numbers as numbers, refs by id, else as text. */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private boolean test(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        values(row, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (test(norm(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object v) {
        boolean empty = v == null || "".equals(v);
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return empty == "is null".equals(cp);
        }
        if (empty) {
            return false;
        }
        switch (cp) {
            case "=": return value != null && compare(v, value) == 0;
            case "!=":
            case "<>": return value != null && compare(v, value) != 0;
            case ">": return value != null && compare(v, value) > 0;
            case ">=": return value != null && compare(v, value) >= 0;
            case "<": return value != null && compare(v, value) < 0;
            case "<=": return value != null && compare(v, value) <= 0;
            case "in":
            case "not in":
                boolean in = false;
                for (Object item : list(value)) {
                    in = in || item != null && compare(v, item) == 0;
                }
                return in == "in".equals(cp);
            case "like":
                // Only % becomes a wildcard here; the rest of the value is quoted and matched
                // literally against the whole text, so _ stands for itself, unlike SQL LIKE, where
                // _ matches any one character.
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(String.valueOf(v)).matches();
            default:
                throw new KDBizException("Unknown filter operator " + cp);
        }
    }

    /** Values at the path; a path through an entry or mulref gives one value per row, a ref gives its id. */
    private static void values(DynamicObject row, String path, List<Object> found) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        Object p = row.getDynamicObjectType().getProperty(head);
        DataEntityProperty prop = p instanceof DataEntityProperty ? (DataEntityProperty) p : null;
        if (prop != null && prop.isCollection() && rest != null) {
            for (DynamicObject child : row.getDynamicObjectCollection(head)) {
                values(child, rest, found);
            }
        } else if (prop != null && prop.isRef() && (rest == null || "id".equals(rest))) {
            long id = (Long) row.get(head + "_id");
            found.add(id == 0L ? null : id);
        } else if (prop != null && prop.isRef()) {
            DynamicObject ref = row.getDynamicObject(head);
            if (ref == null) {
                found.add(null);
            } else {
                values(ref, rest, found);
            }
        } else {
            found.add(row.get(path));
        }
    }

    private static List<?> list(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Date ? (Object) ((Date) v).getTime() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Boolean) {
            return null;
        }
        try {
            return new BigDecimal(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] link : chain) {
            text.append((Boolean) link[0] ? " and (" : " or (").append(link[1]).append(')');
        }
        return text.toString();
    }
}
