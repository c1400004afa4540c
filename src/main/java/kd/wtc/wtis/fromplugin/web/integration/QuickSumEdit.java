/*
 * Dialog for choosing an attendance-data push rule for calculation, which passes the choice back
 * to its caller. On new data it copies period and org from the show parameters and preselects the
 * only permitted rule with status C and enable 1, if exactly one exists. When the caller is
 * wtte_settle, period and org are set again before binding. After a successful confirm, the dialog
 * returns the rule id, period, org and attfileid to the parent and closes.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.common.util.third.collect.Maps;

/**
 * 核算相关考勤数据
 * @description 增加规则数据
 */
public final class QuickSumEdit extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formParam = getView().getFormShowParameter();
        getModel().setValue("period", formParam.getCustomParam("period"));
        getModel().setValue("org", formParam.getCustomParam("org"));

        // 设置考勤数据推送规则为默认数据,只有一条并且在有权限范围内的默认
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("enable", "=", "1"));
        // The current user's data rule for wtis_integrationrule under wtbd narrows the candidates;
        // a null rule leaves only the status and enable filters.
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
        // Zero or several matches leave the rule empty so the user must choose one.
        if(rules != null && rules.length == 1){
            getModel().setValue("integrationrule", rules[0]);
        }

    }

    @Override
    public void beforeBindData(EventObject env) {
        super.beforeBindData(env);
        FormShowParameter formParam = getView().getFormShowParameter();
        Object sourceFormId = formParam.getCustomParam("sourceFormId");
        // A null sourceFormId, or any caller other than wtte_settle, leaves period and org as set
        // on new data.
        if(null != sourceFormId && "wtte_settle".equals(sourceFormId.toString())){
            getModel().setValue("period", formParam.getCustomParam("period"));
            getModel().setValue("org", formParam.getCustomParam("org"));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result skips everything, so the parent gets data only after a
        // confirm that succeeded.
        if(operationResult == null || !operationResult.isSuccess()){
            return;
        }
        // 将算薪页面所需的参数返回
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if("confirm".equals(operateKey)){
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(10);
            // 取考勤推送规则
            DynamicObject dyn = getModel().getDataEntity();
            // Only the rule id is returned from the model; unlike the push variant, no allsuccess
            // flag is sent.
            params.put("attgenerateruleId", dyn.getLong("integrationrule.id"));
            // 薪资核算周期
            FormShowParameter formParam = getView().getFormShowParameter();
            // Period, org and attfileid are echoed from the show parameters, not read from the
            // form fields.
            params.put("period", formParam.getCustomParam("period"));
            // 薪资核算组织
            params.put("org", formParam.getCustomParam("org"));
            // 考勤采集档案
            params.put("attfileid", formParam.getCustomParam("attfileid"));
            // The parameters go to the parent first, and then the dialog closes.
            getView().returnDataToParent(params);
            getView().close();
        }
    }
}
