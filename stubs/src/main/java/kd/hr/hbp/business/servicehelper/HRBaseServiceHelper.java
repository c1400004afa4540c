// Stand-in of the HR base module's data service for running the plug-ins without that module.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Tables;
import kd.bos.orm.query.QFilter;

/** Rows of one entity in the host's tables; the fields arguments are ignored (whole rows come back). */
public class HRBaseServiceHelper {

    private final String entity;

    public HRBaseServiceHelper(String entity) {
        this.entity = entity;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Tables.newRow(entity);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Tables.query(entity, filters, null);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(Tables.query(entity, new QFilter[]{filter}, null));
    }

    public DynamicObject loadSingle(Object pk) {
        return Tables.load(entity, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return Tables.load(entity, pk);
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return first(Tables.query(entity, new QFilter[]{filter}, null));
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return Tables.query(entity, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return Tables.query(entity, filters, orderBy);
    }

    public int count(String entityNumber, QFilter[] filters) {
        return Tables.query(entityNumber, filters, null).length;
    }

    public Object saveOne(DynamicObject row) {
        return Tables.save(row);
    }

    public void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Tables.save(row);
        }
    }

    public void updateOne(DynamicObject row) {
        Tables.save(row);
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void deleteByFilter(QFilter[] filters) {
        Tables.delete(entity, filters);
    }

    private static DynamicObject first(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }
}
