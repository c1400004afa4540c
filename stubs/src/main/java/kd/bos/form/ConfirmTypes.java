// Stand-in of the host platform's confirm box types for the plug-ins that ask for confirmation.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete
}
