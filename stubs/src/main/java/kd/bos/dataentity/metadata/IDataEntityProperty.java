// Stand-in of the host platform's entity property interface for running the plug-ins without the platform.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
