// Stand-in of the host platform's tab container for the plug-ins that switch and watch tabs.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;
    // While the page opens, a chosen tab is only recorded: the client reports the selection once the page shows.
    public boolean opening = true;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        if (opening) {
            return;
        }
        TabSelectEvent e = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(e);
        }
    }
}
