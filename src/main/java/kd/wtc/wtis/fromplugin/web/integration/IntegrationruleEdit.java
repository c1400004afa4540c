/*
 * Backs the edit form of an integration rule. It keeps the issumcomp flag and the accumulated-data
 * panel in step with datasource and issendaccmtdata, and it replaces plain row adding with
 * multi-select pickers. The addrow and addaccmtrow operations are cancelled and instead click the
 * attitem or accmtattitem base-data field. beforeF7Select then narrows that picker by saved state,
 * accumulation and item type, excludes items already in the entry, and registers a close callback.
 * closedCallBack receives the chosen rows, and addEntryRow writes one entry row per selection;
 * save and submit are blocked unless some entryentity row holds an attendance item.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.wtbd.common.attitem.AttItemItemType;

/**
 * <p>
 * 集成规则明细
 * </p>
 */
public final class IntegrationruleEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**考勤项目**/
    private static final String ATT_ITEM = "attitem";
    /**打开考勤项目*/
    private static final String ATT_ITEM_CLOSE_BACK = "openAttitemF7";
    /**累计考勤项目**/
    private static final String ACCMT_ATT_ITEM = "accmtattitem";
    /**打开累计考勤项目**/
    private static final String ACCMT_ATT_ITEM_CLOSE_BACK = "openAccmtAttitemF7";

    /**
     * @see kd.bos.form.IFormPlugin#registerListener(EventObject)
     */
    @Override
    public void registerListener(EventObject evt){
        super.registerListener(evt);
       //注册listener事件
        BasedataEdit attItem = getControl(ATT_ITEM);
        if (attItem != null) {
            attItem.addBeforeF7SelectListener(this);
        }
        BasedataEdit accmtAttItem = getControl(ACCMT_ATT_ITEM);
        if (accmtAttItem != null) {
            accmtAttItem.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 表单数据绑定前事件
     * @see kd.bos.form.IFormPlugin#beforeBindData(EventObject)
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        IDataModel model = getModel();
        boolean isSumComp = model.getDataEntity().getBoolean("issumcomp");
        model.beginInit();
        // A record without a data source defaults to source A, and summary comparison is then
        // forced on whatever the stored flag was.
        if (model.getValue("datasource") == null) {
            model.setValue("datasource", "A");
            isSumComp = true;
        }
        // issumcomp is first set to the opposite value during init and then to the real value
        // after endInit, so the last setValue is a real change and runs propertyChanged for
        // issumcomp. For a new record: datasource becomes A, init writes false, then true is
        // written, and propertyChanged shows issumcomp for source A and leaves it true.
        model.setValue("issumcomp", !isSumComp);
        model.endInit();
        model.setValue("issumcomp", isSumComp);
        // The accmtadvconap panel is shown only when issendaccmtdata is set; propertyChanged
        // applies the same rule on later edits.
        boolean isSendAccmt = model.getDataEntity().getBoolean("issendaccmtdata");
        this.getView().setVisible(isSendAccmt, new String[]{"accmtadvconap"});

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if ("datasource".equals(name) || "issumcomp".equals(name)) {
            IDataModel model = this.getModel();
            // The writes below are bracketed by beginInit and endInit, and updateView afterwards
            // pushes the final issumcomp state to the client.
            model.beginInit();
            Object dataSource = model.getValue("datasource");
            // Source A shows issumcomp, but only a datasource change resets it to true, so a user
            // toggle of issumcomp under source A stays as set; any other source hides it and
            // forces it false.
            if ("A".equals(dataSource)) {
                this.getView().setVisible(Boolean.TRUE, "issumcomp");
                if ("datasource".equals(args.getProperty().getName())) {
                    model.setValue("issumcomp", Boolean.TRUE);
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, "issumcomp");
                model.setValue("issumcomp", Boolean.FALSE);
            }
            model.endInit();
            this.getView().updateView("issumcomp");
        } else if ("issendaccmtdata".equals(name)) {
            boolean isSendAccmt = this.getModel().getDataEntity().getBoolean("issendaccmtdata");
            this.getView().setVisible(isSendAccmt, new String[]{"accmtadvconap"});
            this.getView().updateView("accmtadvconap");
            // Turning issendaccmtdata off deletes every accumulated entry row, so items picked
            // earlier must be picked again if it is turned back on.
            DynamicObjectCollection accmtCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("accmtentryentity");
            if (!isSendAccmt && WTCCollections.isNotEmpty(accmtCollection)) {
                this.getModel().deleteEntryData("accmtentryentity");
            }
        }
    }

    /**
     * 操作执行前事件
     * 校验
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // For save and submit, flag stays true unless some entryentity row has a non-zero
        // attitemld_id; an empty entry, or rows whose ids are all 0, cancel the operation with a
        // tip.
        if (HRStringUtils.equals("submit",operateKey) || HRStringUtils.equals("save",operateKey)){
            DynamicObjectCollection dynamicObjectCollections = getModel().getEntryEntity("entryentity");
            boolean flag = true;
            if(!dynamicObjectCollections.isEmpty()){
                for(DynamicObject dynamicObject : dynamicObjectCollections){
                    long attItemId = dynamicObject.getLong("attitemld_id");
                    if(attItemId != 0L){
                        flag = false;
                    }
                }
            }
            if(flag){
                getView().showTipNotification(ResManager.loadKDString("推送考勤项目不可为空，请填写。", "IntegrationruleEdit_0", "wtc-wtis-fromplugin"));
                args.setCancel(true);
            }
        }else if(HRStringUtils.equals("addrow", operateKey)){
            // addrow does not add a blank row: it opens the attitem picker and cancels the default
            // add, and rows are created later in closedCallBack from the chosen items.
            final BasedataEdit attItem = getControl(ATT_ITEM);
            attItem.click();
            args.setCancel(true);
        }else if(HRStringUtils.equals("addaccmtrow", operateKey)){
            // addaccmtrow works the same way through the accmtattitem picker and the accumulated
            // entry.
            final BasedataEdit attItem = getControl(ACCMT_ATT_ITEM);
            attItem.click();
            args.setCancel(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Action ids match the close callbacks set in beforeF7Select; null return data means the
        // picker closed without a selection, and nothing is added.
        if (ATT_ITEM_CLOSE_BACK.equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            if (returnData != null) {
                addEntryRow(returnData, "entryentity", "attitemld");
            }
        } else if (ACCMT_ATT_ITEM_CLOSE_BACK.equals(actionId)) {//关闭界面,添加累计考勤项目明细
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            if (returnData != null) {
                addEntryRow(returnData, "accmtentryentity", "accmtitemld");
            }
        }
    }

    /**
     * Creates one row per selected item in the given entry and writes the item's primary key,
     * parsed from its string form, into attItemField at that row index; selecting three items on
     * an empty entry fills rows 0, 1 and 2. The entry view is refreshed once after all rows are
     * written.
     */
    private void addEntryRow(ListSelectedRowCollection returnData, String entityEntity, String attItemField) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        for (ListSelectedRow listSelectedRow : returnData) {
            int rowIndex = getModel().createNewEntryRow(entityEntity);

            Long pkId = Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString());
            model.setValue(attItemField, pkId, rowIndex);
        }
        this.getView().updateView(entityEntity);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        // The attendance item picker offers only saved, non-accumulated items.
        if (WTCStringUtils.equals(fieldKey, ATT_ITEM)) {
            event.addCustomQFilter(new QFilter("issave", "=", Boolean.TRUE));
            event.addCustomQFilter(new QFilter("isaccumulation", "=", Boolean.FALSE));
            // 未勾选issendqtdata时，按项目类型过滤考勤项目
            if (!this.getModel().getDataEntity().getBoolean("issendqtdata")) {
                // 按数据来源过滤为（明细项目、明细总汇项目）或（明细总汇项目、汇总项目）
                String[] itemTypes;
                // With issendqtdata unset, source A allows detail and detail-sum items and any
                // other source allows detail-sum and summary items; with it set, no item-type
                // filter is added.
                if ("A".equals(this.getModel().getValue("datasource"))) {
                    itemTypes = new String[]{AttItemItemType.DETAIL_ITEM.type, AttItemItemType.DETAIL_SUM_ITEM.type};
                } else {
                    itemTypes = new String[]{AttItemItemType.DETAIL_SUM_ITEM.type, AttItemItemType.SUMMARY_ITEM.type};
                }
                event.addCustomQFilter(new QFilter("itemtype", "in", itemTypes));

            }
            // Multi-select plus the callback id send the chosen rows to closedCallBack under
            // ATT_ITEM_CLOSE_BACK.
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.setMultiSelect(true);
            showParameter.setCloseCallBack(new CloseCallBack(this, ATT_ITEM_CLOSE_BACK));
            // Items already on the entry are excluded, so the picker cannot offer the same item
            // twice.
            this.addExcludeFilter(event, "entryentity", "attitemld_id");
        } else if (WTCStringUtils.equals(fieldKey, ACCMT_ATT_ITEM)) {
            event.addCustomQFilter(new QFilter("issave", "=", Boolean.TRUE));
            // The accumulated picker offers only saved accumulation items and, unlike attitem,
            // always applies the item-type filter for the data source, whatever issendqtdata is.
            event.addCustomQFilter(new QFilter("isaccumulation", "=", Boolean.TRUE));

            // 累计的考勤项目为（明细项目、明细总汇项目）和（明细总汇项目、汇总项目）进行过滤
            String[] itemTypes;
            if ("A".equals(this.getModel().getValue("datasource"))) {
                itemTypes = new String[]{AttItemItemType.DETAIL_ITEM.type, AttItemItemType.DETAIL_SUM_ITEM.type};
            } else {
                itemTypes = new String[]{AttItemItemType.DETAIL_SUM_ITEM.type, AttItemItemType.SUMMARY_ITEM.type};
            }
            event.addCustomQFilter(new QFilter("itemtype", "in", itemTypes));

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.setMultiSelect(true);
            showParameter.setCloseCallBack(new CloseCallBack(this, ACCMT_ATT_ITEM_CLOSE_BACK));
            this.addExcludeFilter(event, "accmtentryentity", "accmtitemld_id");
        }
    }

    /**
     * Collects the given id column from every row of the entry and adds one id not in filter over
     * them; an empty entry adds no filter.
     */
    private void addExcludeFilter(BeforeF7SelectEvent event, String entityName, String attItemField) {
        DynamicObjectCollection dynamicObjectCollections = this.getModel().getEntryEntity(entityName);
        if (dynamicObjectCollections.size() > 0) {
            List<Long> existIds = new ArrayList<>(dynamicObjectCollections.size());
            for (DynamicObject dynamicObject : dynamicObjectCollections) {
                existIds.add(dynamicObject.getLong(attItemField));
            }
            event.addCustomQFilter(new QFilter("id", "not in", existIds));
        }
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // A new record with no business area gets a fixed default businessareaid.
        if (this.getView().getModel().getValue("businessareaid") == null) {
            this.getView().getModel().setValue("businessareaid", 1478144319742336000L);
        }
    }
}
