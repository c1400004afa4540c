// Stand-in of the host platform's before-export event for the plug-ins that name export files.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeExportFileEvent extends EventObject {
    private String fileName;

    public BeforeExportFileEvent(Object source) {
        super(source);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
