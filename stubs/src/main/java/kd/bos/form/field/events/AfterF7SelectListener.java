// Stand-in of the host platform's after-lookup listener for the plug-ins that react to lookups.
package kd.bos.form.field.events;

@FunctionalInterface
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent e);
}
