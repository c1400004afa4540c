// Stand-in of the host platform's before-lookup event for the plug-ins that filter lookups.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final int row;
    private final List<QFilter> customQFilters;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, List<QFilter> customQFilters,
            FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.customQFilters = customQFilters;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }
}
