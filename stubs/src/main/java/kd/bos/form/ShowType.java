// Stand-in of the host platform's show types for the plug-ins that open forms.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
