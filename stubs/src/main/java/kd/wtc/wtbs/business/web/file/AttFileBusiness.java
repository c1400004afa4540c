// Stand-in of the attendance-file module's form opener for the person-name links.
package kd.wtc.wtbs.business.web.file;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class AttFileBusiness {

    // Opens the attendance file form for the file base id as a child of the view; extra custom params
    // are added when given.
    public static void showAttFileDetailForm(IFormView view, IFormPlugin plugin, Map<String, Object> customParams,
            long attFileBoId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_attfile");
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        parameter.setCustomParam("boid", attFileBoId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
