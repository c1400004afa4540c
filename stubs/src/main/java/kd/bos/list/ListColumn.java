// Stand-in of the host platform's list column for the plug-ins that change list columns.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private boolean fixed;
    private String foreColor;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }
}
