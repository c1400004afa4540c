// Stand-in of the host platform's before-lookup listener for the plug-ins that filter lookups.
package kd.bos.form.field.events;

@FunctionalInterface
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
