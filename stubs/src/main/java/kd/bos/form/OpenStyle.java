// Stand-in of the host platform's open style for the plug-ins that open forms.
package kd.bos.form;

public class OpenStyle {
    private ShowType showType;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }
}
