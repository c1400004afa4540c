/*
 * Shows how a push of attendance data turned out, driven by a JSON string passed as the custom
 * parameter "data". Before the form opens, preOpenForm cancels opening when that JSON carries an
 * error message. Once it opens, afterCreateNewData fills the success count, failure count and task
 * labels from the same JSON. It also stores the version in the "task" field. The see-detail button
 * later reads that field to load the matching wtis_payatttask record and open its detail page,
 * while the OK button refreshes a parent list and closes the form.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;

/**
 * description: 考勤数据处理情况
 *
 */
public final class PushProcessResultPlugin extends HRDynamicFormBasePlugin {

    /**
     * Key of the optional see-detail button, whose click opens the integration detail page for the
     * current task.
     */
    private static final String SEEDETAIL = "seedetail";
    /**
     * Model field that holds the task version; afterCreateNewData writes it and the see-detail
     * click reads it, so the click works only after data creation has run.
     */
    private static final String TASK = "task";

    /**
     * If data carries a non-empty feedbackErrorMsg, opening is cancelled and that text is shown
     * instead; for example {"feedbackErrorMsg":"x"} stops the form with "x". Missing data or an
     * empty message lets the form open.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        super.preOpenForm(eventArgs);
        FormShowParameter showParameter = eventArgs.getFormShowParameter();
        if (null == showParameter) {
            return;
        }
        String data = (String) showParameter.getCustomParam("data");
        if (WTCStringUtils.isNotEmpty(data)) {
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(data,
                    Map.class);
            String errorMessage = (String) resultMap.get("feedbackErrorMsg");
            if(WTCStringUtils.isNotEmpty(errorMessage)){
                eventArgs.setCancelMessage(errorMessage);
                eventArgs.setCancel(true);
            }
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The detail button may be absent from the layout, so its listener is added only when the
        // control is found.
        Button detail = getControl(SEEDETAIL);
        if(detail != null) {
            detail.addClickListener(this);
        }
        Button btnok = getControl("btnok");
        btnok.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The detail key must match exactly, but the OK branch matches by prefix, so any key
        // beginning with "btnok" closes the form.
        if (key.equals(SEEDETAIL)) {
            String number = (String) this.getModel().getValue(TASK);
            // With no stored version there is nothing to look up, so the click does nothing.
            if (HRStringUtils.isEmpty(number)) {
                return;
            }
            HRBaseServiceHelper attDataGenerateServiceHelper = new HRBaseServiceHelper("wtis_payatttask");
            // Finds the push task whose version equals the stored number; null means the record no
            // longer exists, and the user is told to refresh.
            DynamicObject attDataGenerate = attDataGenerateServiceHelper.loadDynamicObject(new QFilter("version", "=", number));
            if(attDataGenerate == null){
                getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AttDataGenerateList_7", "wtc-wtis-fromplugin", new Object[0]));
                return;
            }
            String integrateStatus = attDataGenerate.getString("integratestatus");
            // Statuses "A" and "B" only show their own tip and stop; any other status goes on to
            // open the detail page.
            if("A".equals(integrateStatus)){
                getView().showTipNotification(IntegrationKDString.integrateBusStatusA());
                return;
            }
            if("B".equals(integrateStatus)){
                getView().showTipNotification(IntegrationKDString.integrateBusStatusB());
                return;
            }
            Map<String, Object> paramHashMap = new HashMap<>(16);
            // The whole loaded record travels to the target form as a Base64 string, and whichTab
            // tells that form to open on executetab.
            String cacheString = SerializationUtils.serializeToBase64(attDataGenerate);
            paramHashMap.put("attDataGenerate", cacheString);
            paramHashMap.put("whichTab", "executetab");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("wtis_seeattintegrdata");
            showParameter.setCaption(IntegrationKDString.seeIntDate(number));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParams(paramHashMap);
            getView().showForm(showParameter);
        } else if (key.startsWith("btnok")) {
            // Only a list-view parent is refreshed and sent the form action; the form closes
            // whatever the parent is.
            if (getView().getParentView() instanceof IListView) {
                ((IListView) getView().getParentView()).refresh();
                getView().sendFormAction(getView().getParentView());
            }
            getView().close();
        }
    }

    /**
     * Reads the same JSON that preOpenForm checked; the counts are cast to int, so
     * successAttfileBidSize 3 and errorAttfileBidSize 1 show as "3" and "1".
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String data = (String) showParameter.getCustomParam("data");
        if (!HRStringUtils.isEmpty(data)) {
            Map<String, Object> dataMap = SerializationUtils.fromJsonString(data,
                    Map.class);

            int successCount = (int) dataMap.get("successAttfileBidSize");
            Label successCountLabel = getControl("oknum");
            successCountLabel.setText(String.valueOf(successCount));

            int failCount = (int) dataMap.get("errorAttfileBidSize");
            Label failCountLabel = getControl("failnum");
            failCountLabel.setText(String.valueOf(failCount));

            String version = (String) dataMap.get("version");
            Label taskName = getControl("taskname");
            // The task label is the localized task-name prefix followed by the version, and the
            // version is also saved to the task field for the detail button.
            taskName.setText(new StringBuilder(IntegrationKDString.taskName()).append(version).toString());
            getModel().setValue(TASK, version);
        }
    }
}
