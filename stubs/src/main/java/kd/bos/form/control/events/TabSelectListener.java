// Stand-in of the host platform's tab listener for the plug-ins that react to tabs.
package kd.bos.form.control.events;

@FunctionalInterface
public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
