// Stand-in of the host platform's message box answers for the plug-ins that read a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
