/*
 * Runs the list of integration tasks. The list shows only tasks with succeedattperson above zero,
 * newest first, uses AttDataIntegrateListProvider for row data, and has custom sums switched off.
 * Push and withdraw load the selected records and hand them to the matching service bean. Every
 * closed callback is offered to both services. Clicking a hyperlink in a row opens either the
 * integration detail page or, for runattperson, the generation detail page. The serialized task
 * and the tab to show are passed along.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtis.business.attdata.impl.AttDataPushServiceImpl;
import kd.wtc.wtis.business.attdata.impl.AttDataWithDrawServiceImpl;
import kd.wtc.wtis.business.attdata.service.IAttDataPushService;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataGenerateHelper;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;

/**
 * @desc : 考勤数据集成
 */
public final class AttDataIntegrateList extends HRDataBaseList {

    /**
     * A static helper bound to wtis_payattpushtask and shared by every instance. It is used only
     * to load the selected records for push or withdraw.
     */
    private static HRBaseServiceHelper attDataGenerateServiceHelper = new HRBaseServiceHelper("wtis_payattpushtask");

    /**
     * 只查询成功人数大于0的数据
     * @param setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Strictly greater than zero, so rows with succeedattperson equal to 0 never appear.
        QFilter filter = new QFilter("succeedattperson", ">",0);
        setFilterEvent.getQFilters().add(filter);
        // Sorts by createtime descending, with ties broken by modifytime descending.
        setFilterEvent.setOrderBy("createtime desc,modifytime desc");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getOperationResult() == null
            || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // This runs after every operation but returns when nothing is selected, so push and
        // withdraw act only on selected rows.
        if (selectedRows.isEmpty()) {
            return;
        }
        List<Object> idList = Lists.newArrayListWithExpectedSize(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            idList.add(selectedRow.getPrimaryKeyValue());
        }
        // Loads the full records for the selected primary keys.
        DynamicObject[] attDatas = attDataGenerateServiceHelper.loadDynamicObjectArray(new QFilter("id","in",idList).toArray());
        try {
                // Both branches call dispatch with the same arguments; only the bean class
                // differs. Other operate keys load the records and do nothing more.
                if ("push".equals(operateKey)){
                    IAttDataPushService iAttDataPushService = (IAttDataPushService)WTCAppContextHelper.getBean(AttDataPushServiceImpl.class);
                    iAttDataPushService.dispatch(this,  attDatas,null);
                }else if("withdraw".equals(operateKey)){
                    IAttDataPushService iAttDataPushService = (IAttDataPushService)WTCAppContextHelper.getBean(AttDataWithDrawServiceImpl.class);
                    iAttDataPushService.dispatch(this,  attDatas,null);
                }
            } catch (Exception e) {
            // Any exception from dispatch is replaced by this generic localized business
            // exception, so the original message does not reach the user.
            throw new KDBizException(ResManager.loadKDString("执行推送或撤回操作时出现异常。","AttDataIntegrateList_01","wtc-wtis-fromplugin"));
            }
    }
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Installs the provider that adds the integratestatus and inconsumetime fields and fills
        // costtimestr for each row.
        args.setListDataProvider(new AttDataIntegrateListProvider());
    }

    /**
     * 不展示自定义合计功能
     * @param args the event argument
     */
    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        super.setEnableCustomSum(args);
        args.setEnableCustomSum(false);
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink handling so only the pages chosen below open.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        IListView listView = (IListView)this.getView();
        ListSelectedRow baseDataListRow = listView.getCurrentSelectedRowInfo();
        Object primaryKeyValue = baseDataListRow.getPrimaryKeyValue();
        // The row's primary key is used directly as the id to load from wtis_payatttask. A missing
        // record shows an error.
        DynamicObject attPayTask = new HRBaseServiceHelper("wtis_payatttask").loadDynamicObject(new QFilter("id", "=", primaryKeyValue));
        if (attPayTask == null){
            getView().showErrorNotification(IntegrationKDString.noExitData());
            return;
        }
        String integrateStatus = attPayTask.getString("integratestatus");
        // Tasks with integratestatus "A" or "B" show a tip and open nothing; only other statuses
        // reach a detail page.
        if ("A".equals(integrateStatus)){
            getView().showTipNotification(IntegrationKDString.integrateBusStatusA());
            return;
        }
        if ("B".equals(integrateStatus)){
            getView().showTipNotification(IntegrationKDString.integrateBusStatusB());
            return;
        }
        Map<String, Object> paramHashMap = new HashMap<>(16);
        paramHashMap.put("version", attPayTask.getString("version"));
        // The whole task is serialized to Base64 so the detail page can rebuild it from its
        // attDataGenerate parameter without querying again.
        String cacheString = SerializationUtils.serializeToBase64(attPayTask);
        paramHashMap.put("id", primaryKeyValue);
        paramHashMap.put("attDataGenerate", cacheString);
        //集成查询看板中指定tab页签
        if ("version".equals(fieldName)) {
            paramHashMap.put("whichTab", "executetab");
        } else if ("inexnum".equals(fieldName)) {
            paramHashMap.put("whichTab", "executetab");
        } else if ("insuccessnum".equals(fieldName)) {
            paramHashMap.put("whichTab", "successtab");
        } else if ("infailnum".equals(fieldName)) {
            paramHashMap.put("whichTab", "failtab");
        } else if ("inwithdrawnum".equals(fieldName)) {
            paramHashMap.put("whichTab", "withdrawtab");
        } else if ("notinexnum".equals(fieldName)) {
            paramHashMap.put("whichTab", "unextab");
        } else if ("runattperson".equals(fieldName)) {
            // 跳转到生成看板
            String appNumber = this.getView().getFormShowParameter().getAppId();
            // runattperson also requires an operation permission on wtis_payatttask for the
            // current app. Without it the page does not open.
            boolean hasOpPerm = AttDataGenerateHelper.hasOpPerm("wtis_payatttask","47150e89000000ac",null, appNumber);
            if (!hasOpPerm) {
                getView().showErrorNotification(IntegrationKDString.noPerOfQuery());
                return;
            }
            paramHashMap.put("whichTab", "successtab");
            AttDataGenerateHelper.showDetailPage(paramHashMap, "wtis_seeattcreatedata", this.getView());
            return;
        }
        // Every column not handled above opens the integration detail page.
        AttDataGenerateHelper.showDetailPage(paramHashMap, "wtis_seeattintegrdata", this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Every closed callback is passed to both the push and the withdraw service, push first.
        IAttDataPushService attDataPushServiceImpl = (IAttDataPushService) WTCAppContextHelper.getBean(AttDataPushServiceImpl.class);
        IAttDataPushService attDataWithDrawServiceImpl = (IAttDataPushService) WTCAppContextHelper.getBean(AttDataWithDrawServiceImpl.class);
        List<IAttDataPushService> iAttDataPushServiceList = Lists.newArrayListWithExpectedSize(2);
        iAttDataPushServiceList.add(attDataPushServiceImpl);
        iAttDataPushServiceList.add(attDataWithDrawServiceImpl);
        for (IAttDataPushService attDataPushService : iAttDataPushServiceList){
            attDataPushService.closeBack(this, closedCallBackEvent);
        }


    }
}
