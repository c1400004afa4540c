// Stand-in of the host platform's list filter listener for the plug-ins that filter list rows.
package kd.bos.form.events;

@FunctionalInterface
public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
