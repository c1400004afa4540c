// Stand-in of the host platform's form view for the plug-ins that drive a page; it keeps what the page shows.
package kd.bos.mvc.form;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;

public class FormView implements IFormView {
    // Open views by page id.
    public static final Map<String, FormView> OPEN = new HashMap<>();

    public final FormShowParameter parameter;
    public final FormView parent;
    public final List<AbstractFormPlugin> plugins = new ArrayList<>();
    public final Map<String, Control> controls = new LinkedHashMap<>();
    public AbstractFormDataModel model;
    // What the page shows or did: notices ("tip:..." etc.), forms shown, child views, hidden keys,
    // open confirm boxes {listener, custom value}, exported files.
    public final List<String> notifications = new ArrayList<>();
    public final List<FormShowParameter> shown = new ArrayList<>();
    public final List<FormView> children = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    // Control properties changed at run time (e.g. a tab's "text").
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    public final List<Object[]> confirms = new ArrayList<>();
    public final List<File> exported = new ArrayList<>();
    public Object returnData;
    public boolean closed;
    private final Map<String, List<ClickListener>> clicks = new HashMap<>();
    private final Map<String, List<ClickListener>> bars = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };

    public FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
    }

    public void addControl(String key, Control control) {
        control.bind(key, this);
        controls.put(key, control);
    }

    // A listener of one control (Button.addClickListener).
    public void addClickListener(String key, ClickListener listener) {
        clicks.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    // A plug-in listening to controls or bars (addClickListeners / addItemClickListeners).
    public void addBarListener(ClickListener listener, String... keys) {
        for (String key : keys) {
            bars.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
        }
    }

    // Who hears a click on key: its own listeners, else the plug-ins registered on that key, else
    // (an item of a bar) every plug-in registered on a bar.
    public List<ClickListener> clickListenersOf(String key) {
        if (clicks.containsKey(key)) {
            return clicks.get(key);
        }
        if (bars.containsKey(key)) {
            return bars.get(key);
        }
        Set<ClickListener> all = new LinkedHashSet<>();
        for (List<ClickListener> listeners : bars.values()) {
            all.addAll(listeners);
        }
        return new ArrayList<>(all);
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return OPEN.get(pageId);
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    // Nothing to send: there is no client.
    public void sendFormAction(IFormView view) {
    }

    public OperationResult invokeOperation(String operateKey) {
        return Host.operate(this, operateKey);
    }

    // Nothing to redraw: values are read from the model when asked.
    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    public void showForm(FormShowParameter p) {
        shown.add(p);
        Host.open(p, this);
    }

    // beforeClosed on the plug-ins, then the children close, then the opener's closedCallBack gets
    // the data returned to it.
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        closed = true;
        OPEN.remove(getPageId(), this);
        for (FormView child : new ArrayList<>(children)) {
            child.close();
        }
        CloseCallBack cb = parameter.getCloseCallBack();
        if (cb != null) {
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData));
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void showSuccessNotification(String message) {
        notifications.add("success:" + message);
    }

    public void showTipNotification(String message) {
        notifications.add("tip:" + message);
    }

    public void showErrorNotification(String message) {
        notifications.add("error:" + message);
    }

    public void showMessage(String message) {
        notifications.add("message:" + message);
    }

    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null, null);
    }

    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        notifications.add("confirm:" + message);
        confirms.add(new Object[]{listener, customValue});
    }

    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }
}
