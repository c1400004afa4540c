// Stand-in of the host platform's list data provider for the list plug-ins that supply rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.host.Tables;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    // Set by the host before it reads rows: the listed entity, its columns, filters and order.
    public MainEntityType entity;
    public List<String> columns = new ArrayList<>();
    public List<QFilter> filters = new ArrayList<>();
    public String order;

    // Rows of the entity that match the filters, in order, from start on (at most limit).
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObject[] all = Tables.query(entity.getName(), filters.toArray(new QFilter[0]), order);
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (int i = start; i < all.length && i - start < limit; i++) {
            rows.add(all[i]);
        }
        return rows;
    }

    // A new list of the columns' fields on each call.
    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        for (String column : columns) {
            ListField field = new ListField(column);
            field.setFieldName(column);
            field.setEntityName(entity.getName());
            fields.add(field);
        }
        return fields;
    }

    public MainEntityType getEntityType() {
        return entity;
    }
}
