// Stand-in of the host platform's clear-selection listener for the plug-ins that track list selections.
package kd.bos.form.events;

import java.util.EventObject;

@FunctionalInterface
public interface ClearSelectionListener {
    void clearSelection(EventObject e);
}
