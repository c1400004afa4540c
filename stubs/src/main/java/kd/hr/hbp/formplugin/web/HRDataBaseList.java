// Stand-in of the HR base plug-in HRDataBaseList for the plug-ins that extend it.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
