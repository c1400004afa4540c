// Stand-in of the HR base plug-in HRDynamicFormBasePlugin for the plug-ins that extend it.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
