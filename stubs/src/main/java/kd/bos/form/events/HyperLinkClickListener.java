// Stand-in of the host platform's hyperlink listener for the plug-ins that react to list links.
package kd.bos.form.events;

@FunctionalInterface
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
