// Stand-in of the receiving payroll system for pushing and withdrawing attendance data; keeps it in memory tables.
package kd.hr.payroll;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.host.Tables;
import kd.bos.orm.query.QFilter;

public class PayrollReceiver {

    private static final String PERSON = "payroll_person";
    private static final String DATA = "payroll_attdata";
    // refusal code of a withdrawal whose rows payroll already used
    private static final String USED = "5";

    // Each row holds attfileboid, attitem (ids), owndate and value. A person listed in payroll_person with a
    // refuse code is refused with it; the others' rows are stored under the version (replacing earlier ones).
    // Returns the refusals: attfileboid -> code.
    public static Map<Long, String> receive(String version, List<DynamicObject> dataRows) {
        Map<Long, String> refusals = new LinkedHashMap<>();
        Set<Long> accepted = new LinkedHashSet<>();
        for (DynamicObject row : dataRows) {
            long boId = row.getLong("attfileboid");
            if (refusals.containsKey(boId) || accepted.contains(boId)) {
                continue;
            }
            String code = refuseCode(boId);
            if (StringUtils.isNotEmpty(code)) {
                refusals.put(boId, code);
            } else {
                accepted.add(boId);
            }
        }
        if (!accepted.isEmpty()) {
            Tables.delete(DATA, new QFilter[]{new QFilter("version", "=", version),
                new QFilter("attfileboid", "in", accepted)});
        }
        for (DynamicObject row : dataRows) {
            if (accepted.contains(row.getLong("attfileboid"))) {
                DynamicObject stored = Tables.newRow(DATA);
                stored.set("version", version);
                stored.set("attfileboid", row.getLong("attfileboid"));
                stored.set("attitem", row.getLong("attitem"));
                stored.set("owndate", row.getDate("owndate"));
                stored.set("value", row.getBigDecimal("value"));
                Tables.save(stored);
            }
        }
        return refusals;
    }

    // Refuses (code "5") persons whose stored rows of the version are marked used; removes the others' rows.
    public static Map<Long, String> withdraw(String version, Collection<Long> attFileBoIds) {
        Map<Long, String> refusals = new LinkedHashMap<>();
        for (Long boId : attFileBoIds) {
            QFilter[] filters = {new QFilter("version", "=", version), new QFilter("attfileboid", "=", boId)};
            boolean used = false;
            for (DynamicObject row : Tables.query(DATA, filters, null)) {
                used = used || row.getBoolean("used");
            }
            if (used) {
                refusals.put(boId, USED);
            } else {
                Tables.delete(DATA, filters);
            }
        }
        return refusals;
    }

    private static String refuseCode(long boId) {
        DynamicObject[] persons = Tables.query(PERSON, new QFilter[]{new QFilter("attfileboid", "=", boId)}, null);
        return persons.length == 0 ? null : persons[0].getString("refusecode");
    }
}
