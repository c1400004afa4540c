// Stand-in of the host platform's after-export event for the plug-ins that read export files.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

public class ExportFileEvent extends EventObject {
    private final File file;

    public ExportFileEvent(Object source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
