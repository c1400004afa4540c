// Stand-in of the attendance-item module's item type enum for the rule editor's item picker.
package kd.wtc.wtbs.wtbd.common.attitem;

public enum AttItemItemType {
    DETAIL_ITEM("1"),
    DETAIL_SUM_ITEM("2"),
    SUMMARY_ITEM("3");

    public final String type;

    AttItemItemType(String type) {
        this.type = type;
    }
}
