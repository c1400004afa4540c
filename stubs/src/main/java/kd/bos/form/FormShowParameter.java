// Stand-in of the host platform's form show parameter for the plug-ins that open forms.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import kd.bos.bill.OperationStatus;

/**
 * Carries the settings for opening a form: its ids, caption, status, open style, close callback
 * and custom params. Each instance starts with its own random 32-character page id.
 */
public class FormShowParameter {
    private String formId;
    private String caption;
    private OperationStatus status;
    private String appId;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String pageId = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, Object> customParams = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    // Replaces all custom params.
    public void setCustomParams(Map<String, Object> params) {
        customParams.clear();
        customParams.putAll(params);
    }
}
