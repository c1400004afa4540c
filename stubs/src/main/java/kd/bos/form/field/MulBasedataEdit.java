// Stand-in of the host platform's multi-reference field editor for the plug-ins that open multi-select lookups.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
