// Stand-in of the host platform's inline style for the plug-ins that size dialogs.
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
