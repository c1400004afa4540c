// Stand-in of the host platform's reference field editor for the plug-ins that shape and open lookups.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Host;

public class BasedataEdit extends Control {
    public final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    public final List<AfterF7SelectListener> afterListeners = new ArrayList<>();
    private boolean mustInput;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    // Opens the lookup of this field, as the user's click on it would.
    public void click() {
        Host.openLookup(view, key, 0);
    }

    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
