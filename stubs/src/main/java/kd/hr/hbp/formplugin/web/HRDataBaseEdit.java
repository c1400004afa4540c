// Stand-in of the HR base plug-in HRDataBaseEdit for the plug-ins that extend it.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}
