// Stand-in of the host platform's list filter event for the plug-ins that filter list rows.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import kd.bos.orm.query.QFilter;

/**
 * Holds the given filters, an order-by and a replaceable list of custom filters.
 */
public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    private String orderBy;
    private List<QFilter> customQFilters = new ArrayList<>();

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
