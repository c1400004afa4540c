// Stand-in of the host platform's operation column for the plug-ins that tell operation cells apart.
package kd.bos.list.column;

public class ListOperationColumnDesc {
    private final String key;

    public ListOperationColumnDesc(String key) {
        this.key = key;
    }
}
