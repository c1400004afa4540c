// Stand-in of the host platform's list column for the plug-ins that change list columns.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    void setFixed(boolean fixed);

    boolean isFixed();

    void setForeColor(String foreColor);

    String getForeColor();
}
