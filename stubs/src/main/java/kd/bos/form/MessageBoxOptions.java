// Stand-in of the host platform's message box buttons for the plug-ins that ask for confirmation.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
