// Stand-in of the attendance-file module's query parameter for the add forms' file lookups.
package kd.wtc.wtbs.common.model.attfile;

import kd.bos.orm.query.QFilter;

public class AttFileQueryParam {

    private QFilter qFilter;
    // Files have no versions here: every file is current, so this flag does not narrow the query.
    private boolean beCurrent;
    private boolean authCheck;
    // Whole rows come back, so the field list does not narrow the query either.
    private String properties;

    public AttFileQueryParam(boolean beCurrent) {
        this.beCurrent = beCurrent;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public void setBeCurrent(Boolean beCurrent) {
        this.beCurrent = Boolean.TRUE.equals(beCurrent);
    }

    public boolean isAuthCheck() {
        return authCheck;
    }

    public void setAuthCheck(Boolean authCheck) {
        this.authCheck = Boolean.TRUE.equals(authCheck);
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }
}
