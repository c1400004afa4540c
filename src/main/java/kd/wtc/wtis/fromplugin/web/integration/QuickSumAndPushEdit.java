/*
 * Dialog for choosing an attendance-data push rule before a run, which then hands its choices back
 * to the calling page. On new data it copies period and org from the show parameters and
 * preselects a rule when exactly one permitted rule qualifies. Confirm is blocked with a tip while
 * no rule is chosen. After confirm, the dialog returns the rule id, period, org, attfileid and the
 * allsuccess flag to the parent and closes.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.common.util.third.collect.Maps;

public final class QuickSumAndPushEdit extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formParam = getView().getFormShowParameter();
        getModel().setValue("period", formParam.getCustomParam("period"));
        getModel().setValue("org", formParam.getCustomParam("org"));

        // 设置考勤数据推送规则为默认数据,只有一条并且在有权限范围内的默认
        List<QFilter> qFilters = new ArrayList<>();
        // Only rules with status C and enable 1 are candidates for the default.
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("enable", "=", "1"));
        // Adds the current user's data-permission rule for wtis_integrationrule under wtbd; when
        // it is null, no extra restriction is added and every status and enable match counts.
        QFilter dataRule = WTCDataPermissionServiceImpl.getInstance().getDataRule(
                UserServiceHelper.getCurrentUserId(),
                "wtbd",
                "wtis_integrationrule",
                "47150e89000000ac",
                Collections.emptyMap()
        );
        if(dataRule != null){
            qFilters.add(dataRule);
        }
        HRBaseServiceHelper integrationRuleHelper = new HRBaseServiceHelper("wtis_integrationrule");
        DynamicObject[] rules = integrationRuleHelper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
        // A default is set only when exactly one rule matches; zero or several matches leave the
        // field empty for the user to pick.
        if(rules != null && rules.length == 1){
            getModel().setValue("integrationrule", rules[0]);
        }
    }

    /**
     * Only delegates to the parent; no field change is handled here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operation = (AbstractOperate) args.getSource();
        String key = operation.getOperateKey();
        // Cancelling the confirm operation here stops it while no rule is chosen, and the tip
        // tells the user to select one first.
        if("confirm".equals(key)){
            if(getModel().getValue("integrationrule") == null){
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择考勤数据推送规则。",
                                "QuickSumAndPushEdit_0", "wtis", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if("confirm".equals(args.getOperateKey())){
            // Period, org and attfileid come from the show parameters rather than the model, so
            // the parent gets back exactly the values it passed in.
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(10);
            // 将算薪页面所需的参数返回
            // 取考勤推送规则
            DynamicObject dyn = getModel().getDataEntity();
            // Reads the selected rule's id through the reference path integrationrule.id.
            params.put("attgenerateruleId", dyn.getLong("integrationrule.id"));
            // 薪资核算周期
            FormShowParameter formParam = getView().getFormShowParameter();
            params.put("period", formParam.getCustomParam("period"));
            // 薪资核算组织
            params.put("org", formParam.getCustomParam("org"));
            // 考勤采集档案
            params.put("attfileid", formParam.getCustomParam("attfileid"));
            // 推送标志allsuccess
            Boolean allsuccess = dyn.getBoolean("allsuccess");
            // The allsuccess checkbox value is returned under the key ATTRECORD_PUSH_ALLSUCCESS.
            params.put("ATTRECORD_PUSH_ALLSUCCESS",allsuccess);
            // The parent receives the map before the dialog closes.
            getView().returnDataToParent(params);
            getView().close();
        }
    }
}
