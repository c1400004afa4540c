// Stand-in of the host platform's main-org listener (a marker: nothing calls it) for the plug-ins that implement it.
package kd.bos.form.field.events;

public interface MainOrgChangeListener {
}
