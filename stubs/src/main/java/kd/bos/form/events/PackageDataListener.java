// Stand-in of the host platform's row packing listener for the plug-ins that format list cells.
package kd.bos.form.events;

@FunctionalInterface
public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
