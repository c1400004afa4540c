/*
 * Lets the user pick an attendance org, the people to cover and pairs of attendance rule and
 * period, then hands the choices back to the calling page. People come from org rows or from
 * attendance file rows. Org rows hold an admin org or a bos_org org, each with optional excluded
 * persons. Rows are filled through F7 pickers whose filters and permissions are set in
 * beforeF7Select, and the picked values are merged in closedCallBack and propertyChanged. Edits
 * are checked as they happen: a repeated rule and period pair is cleared, rule rows are capped at
 * ten, and changing the attendance org asks before clearing those rows. The btnjobdispatch
 * operation is validated in beforeDoOperation and run in afterDoOperation by dispatch, which
 * returns a parameter map to the parent and closes the form.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.auth.HRAuthService;
import kd.wtc.wtbs.business.org.WTCOrgQuerySupport;
import kd.wtc.wtbs.business.web.WTCInvokeServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.mservice.HRCSMServiceImpl;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataAddHelper;
import kd.wtc.wtis.business.web.service.AttDataServiceImpl;
import kd.wtc.wtis.common.constants.AttDataAddConstants;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;

/**
 * @Description 考勤数据新增插件
 */
public final class AttDataAddPlugin extends HRDynamicFormBasePlugin implements AttDataAddConstants, BeforeF7SelectListener, AfterF7SelectListener {


    /**
     * Default custom parameters are filled in only when the caller passed no customHREntityNumber,
     * so a caller that supplies its own entity number keeps its values. The defaults are the same
     * entity number, permission item id and org field that the org and person pickers in this
     * class pass explicitly.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Object fromNumber = formShowParameter.getCustomParam("customHREntityNumber");
        if (null == fromNumber || WTCStringUtils.isEmpty(String.valueOf(fromNumber))) {
            formShowParameter.setCustomParam("customHREntityNumber", "wtis_payattdatainfo");
            formShowParameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
            formShowParameter.setCustomParam("custom_parent_f7_prop", "attfile.affiliateadminorg");
        }
    }

    /**
     * This class is the single listener for every picker registered here, so beforeF7Select and
     * afterF7Select dispatch on the property name or field key. Only the rule and period fields
     * also get an after-select listener, because only they need the repeated rule and period
     * check.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        //多排除人员添加过滤条件
        BasedataEdit excludeAttPersonBasedataEdit = this.getView().getControl("excludeattperson");
        excludeAttPersonBasedataEdit.addBeforeF7SelectListener(this);
        // 组织添加过滤条件
        BasedataEdit orgBasedataEdit = this.getView().getControl("org");
        orgBasedataEdit.addBeforeF7SelectListener(this);
        //归属规则注册选择监听
        BasedataEdit attGenerateRuleBasedataEdit = this.getView().getControl("attgeneraterule");
        attGenerateRuleBasedataEdit.addBeforeF7SelectListener(this);
        attGenerateRuleBasedataEdit.addAfterF7SelectListener(this);
        //考勤期间选择前校验
        BasedataEdit attPeriodBasedataEdit = this.getView().getControl("attperiod");
        attPeriodBasedataEdit.addBeforeF7SelectListener(this);
        attPeriodBasedataEdit.addAfterF7SelectListener(this);
        // 考勤人员控制归属管理行政组织权限
        BasedataEdit attFileBaseF7 = this.getControl("attfilebasef7");
        attFileBaseF7.addBeforeF7SelectListener(this);
        //多归属行政组织过滤已经选择的行政组织
        MulBasedataEdit multAdminOrgEdit = this.getView().getControl("multadminorg");
        multAdminOrgEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        // Each branch reads only the first entry of the change set; a missing entry counts as
        // false for the two flags and as no previous org for orgid.
        String name = changeArgs.getProperty().getName();
        // 按任职组织选择人员
        if (HRStringUtils.equals(name, "useorg")) {
            // Unticking useorg drops every org row together with its excluded persons. Ticking it
            // adds one blank row so there is a row to fill.
            Boolean newValue = !WTCCollectionIndexUtil.getEleFromArr(changeArgs.getChangeSet(), 0).isPresent()?false:(Boolean) WTCCollectionIndexUtil.getEleFromArr(changeArgs.getChangeSet(), 0).get().getNewValue();
            if(!newValue){
                //清空分录
                this.getModel().deleteEntryData("orgentity");
            }else{
                //创建一行行政组织分录，供考核人员使用。
                this.getModel().createNewEntryRow("orgentity");
            }
        }
        // 按考勤人员选择
        if (HRStringUtils.equals(name, "useattperson")) {
            // Only unticking acts here. Ticking adds no row because person rows come from the
            // attendance file picker.
            Boolean newValue = !WTCCollectionIndexUtil.getEleFromArr(changeArgs.getChangeSet(), 0).isPresent()?false:(Boolean) WTCCollectionIndexUtil.getEleFromArr(changeArgs.getChangeSet(), 0).get().getNewValue();
            if(!newValue){
                //清空分录
                this.getModel().deleteEntryData("personentity");
            }
        }
        // 按考勤组织修改后，弹出提示框
        if (HRStringUtils.equals(name, "orgid")) {
            // The old org is what a No answer must restore, so its key travels as the message box
            // custom value and is parsed back in confirmCallBack. When there was no previous org,
            // as for the first value set in afterCreateNewData, no prompt is shown.
            DynamicObject oldValue = !WTCCollectionIndexUtil.getEleFromArr(changeArgs.getChangeSet(), 0).isPresent()?null:(DynamicObject) WTCCollectionIndexUtil.getEleFromArr(changeArgs.getChangeSet(), 0).get().getOldValue();
            if (Objects.isNull(oldValue)) return;
            Long orgId = (Long) oldValue.getPkValue();
            //解决取消提示导致的死循环
            String cancelchangeorg = this.getView().getPageCache().get("cancelchangeorg");
            if(cancelchangeorg != null){
                this.getView().getPageCache().remove("cancelchangeorg");
            }else{
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("orgid", this);
                this.getView().showConfirm(IntegrationKDString.confirmSure(), null, MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, confirmCallBackListener, null, orgId.toString());
            }
        }
        // 多归属行政组织录入
        if ("multadminorg".equals(name)) {
            // Every org chosen in the multi-select is appended as an org row. The multadminorg
            // picker already hides orgs present in the entry, so this path does not repeat an org.
            Set<Long> ids = getAdminOrg();
            addEntry(ids);
        }
    }

    /**
     * 行政组织添加进分录
     */
    private void addEntry(Set<Long> ids) {
        // Rows are created in one batch after the existing ones and filled from index curNum
        // upward. For example, with 2 rows present and 3 ids, rows 2, 3 and 4 each get orgtype
        // haos_adminorghrf7 and one id, in set iteration order. An empty set leaves the model and
        // the view untouched.
        if (!CollectionUtils.isEmpty(ids)) {
            int count = ids.size();
            DynamicObjectCollection adminOrgs = this.getModel().getEntryEntity("orgentity");
            int curNum = adminOrgs.size();
            this.getModel().batchCreateNewEntryRow("orgentity", count);
            for(Long id : ids) {
                this.getModel().setValue("orgtype", "haos_adminorghrf7", curNum);
                this.getModel().setValue("org", id, curNum);
                curNum++;
            }
            this.getModel().endInit();
            // Clearing the multi-select lets the same picker be used again through addbatch. If
            // this change re-enters propertyChanged, getAdminOrg returns an empty set and addEntry
            // does nothing.
            this.getModel().setValue("multadminorg", null);
            this.getView().updateView("orgentity");
        }
    }

    /**
     * 获取多归属行政组织
     */
    private Set<Long> getAdminOrg() {
        // Each row of a multi-basedata collection wraps the chosen org under fbasedataid.
        // Collecting into a set drops repeats, and an empty selection yields an immutable empty
        // set.
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        DynamicObjectCollection adminOrgs = dynamicObject.getDynamicObjectCollection("multadminorg");
        if (!CollectionUtils.isEmpty(adminOrgs)) {
            return adminOrgs.stream().map(adminOrg -> adminOrg.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the orgid prompt is handled. Yes keeps the new org and clears every rule and period
        // row, because those rows were picked under the previous org. No restores oldOrg, setting
        // the flag first so that the resulting propertyChanged skips the prompt.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(callBackId, "orgid")) {
            String customVaule = messageBoxClosedEvent.getCustomVaule();
            Long oldOrg = Long.parseLong(customVaule);
            //点选是清空分录数据
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getModel().deleteEntryData("datainfoentity");
            } else {
                //点选否时恢复原考勤组织
                this.getView().getPageCache().put("cancelchangeorg","true");
                this.getModel().setValue("orgid",oldOrg);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // addattperson opens the attendance file picker, and queryperson shows the matching
        // attendance files. btnjobdispatch reaches this point only after beforeDoOperation let it
        // through, and any exception from dispatch is replaced by one generic localized business
        // exception.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (HRStringUtils.equals("addattperson", operateKey)) {
            BasedataEdit attFileF7 = this.getControl("attfilebasef7");
            attFileF7.click();
        }
        if (HRStringUtils.equals("btnjobdispatch", operateKey)) {
            try {dispatch();} catch (Exception e) {throw new KDBizException(ResManager.loadKDString("数据生成时出现异常。","AttDataAddPlugin_01","wtc-wtis-fromplugin"));}
        }
        if (HRStringUtils.equals("queryperson", operateKey)) {
            showAttFileInfoDetails();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // addbatch only opens the multadminorg picker and returns; the orgs it picks arrive
        // through propertyChanged. For btnjobdispatch, the && runs the rule and period check only
        // when the person source check passed, so the user sees one tip at a time, and cancelling
        // keeps dispatch from running.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (HRStringUtils.equals("addbatch", operateKey)) {
            MulBasedataEdit basedataEdit = this.getView().getControl("multadminorg");
            basedataEdit.click();
            return;
        }
        if (HRStringUtils.equals("btnjobdispatch", operateKey)) {
            boolean checkResult = checkUseOrgOrAttPerson() && checkDataInfo();
            if (!checkResult) {
                args.setCancel(true);
                return;
            }
        }
        if (HRStringUtils.equals("newentry", operateKey)) {
            beforeDoOperationOfNewEntry(args);
        }
    }

    /**
     * An empty or null collection passes. Otherwise the first row with no org fails, showing the
     * same missing-person tip used for empty entries.
     */
    private boolean checkUseOrgEntry(DynamicObjectCollection orgEntity) {
        if (WTCCollections.isNotEmpty(orgEntity)) {
            for (DynamicObject entity : orgEntity) {
                DynamicObject org = (DynamicObject) entity.get("org");
                if (HRObjectUtils.isEmpty(org)) {
                    this.getView().showTipNotification(IntegrationKDString.missPerson());
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * The two source flags decide which entries must be filled. With both ticked, one non-empty
     * entry is enough: no org rows and two person rows passes, but an org row that lacks its org
     * still fails. With neither ticked nothing is required and the check passes.
     */
    private boolean checkUseOrgOrAttPerson() {
        // 校验“按任职组织选择人员”
        boolean useOrg = this.getModel().getDataEntity().getBoolean("useorg");
        // 按考勤人员选择
        boolean useAttPerson = this.getModel().getDataEntity().getBoolean("useattperson");
        if(useAttPerson&&useOrg){
            DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
            DynamicObjectCollection personEntity = this.getModel().getEntryEntity("personentity");
            if(WTCCollections.isEmpty(orgEntity)&&WTCCollections.isEmpty(personEntity)){
                this.getView().showTipNotification(IntegrationKDString.missPerson());
                return false;
            }
            return checkUseOrgEntry(orgEntity);
        }else if (useOrg) {
            DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
            if (CollectionUtils.isEmpty(orgEntity)) {
                this.getView().showTipNotification(IntegrationKDString.missPerson());
                return false;
            }
            return checkUseOrgEntry(orgEntity);
        } else if (useAttPerson) {
            DynamicObjectCollection personEntity = this.getModel().getEntryEntity("personentity");
            if (CollectionUtils.isEmpty(personEntity)) {
                this.getView().showTipNotification(IntegrationKDString.missPerson());
                return false;
            }
        }
        return true;
    }

    /**
     * At least one rule and period row is required, and every row needs both values. The first
     * incomplete row stops the scan with a tip for the missing field, and the rule is checked
     * before the period.
     */
    private boolean checkDataInfo() {
        // 考勤规则不能为空
        DynamicObjectCollection dataInfoEntity = this.getModel().getEntryEntity("datainfoentity");
        if (CollectionUtils.isEmpty(dataInfoEntity)) {
            this.getView().showTipNotification(IntegrationKDString.pushMsg());
            return false;
        }
        for (DynamicObject entity : dataInfoEntity) {
            DynamicObject rule = (DynamicObject) entity.get("attgeneraterule");
            DynamicObject period = (DynamicObject) entity.get("attperiod");
            if (HRObjectUtils.isEmpty(rule)) {
                this.getView().showTipNotification(IntegrationKDString.attDataRule());
                return false;
            }
            if (HRObjectUtils.isEmpty(period)) {
                this.getView().showTipNotification(IntegrationKDString.attDataPeriod());
                return false;
            }
        }
        return true;
    }

    /**
     * The newentry operation itself is always cancelled and replaced by a rule list picker whose
     * selection is added in closedCallBack. The picker is not opened once ten rows exist, or while
     * no attendance org is set.
     */
    private void beforeDoOperationOfNewEntry(BeforeDoOperationEventArgs args) {
        // 先不弹出新增页面
        args.setCancel(true);
        // 判断超过最大限制
        if (this.getModel().getEntryEntity("datainfoentity").size() >= 10) {
            this.getView().showTipNotification(IntegrationKDString.attDataRuleMax());
            return;
        }
        // 先判断是否已经选择了考勤组织信息
        if (Objects.isNull(this.getModel().getDataEntity().getDynamicObject("orgid"))) {
            this.getView().showTipNotification(IntegrationKDString.chooseOrg());
            return;
        }
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("orgid");
        ListShowParameter listShowParameter = new ListShowParameter();
        // The list is shown in the context of the selected attendance org, so the rules offered
        // depend on it. This is why changing orgid offers to clear the rule rows.
        listShowParameter.setUseOrgId((Long) org.getPkValue());
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("580px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        // Several rules can come back at once, so closedCallBack checks the combined count against
        // the same limit of ten.
        listShowParameter.setMultiSelect(true);
        listShowParameter.setBillFormId("wtis_integrationrulequery");
        listShowParameter.setFormId("bos_listf7");
        //仅显示可用且已审核的规则
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(new QFilter("enable", "=", "1").and (new QFilter("status", "=", "C")));
        listShowParameter.setLookUp(true);
        listShowParameter.setHasRight(true);
        listShowParameter.setShowTitle(false);
        // Closing the picker calls closedCallBack with action id newentry and the selected rows as
        // return data.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "newentry"));
        this.getView().showForm(listShowParameter);
    }

    private void showAttFileInfoDetails() {
        // The service returns either a message, shown as an error, or a list parameter, which is
        // opened. Any other result, including null, does nothing.
        Object object = AttDataServiceImpl.getInstance().showAttFileInfoDetails(this.getView().getModel().getDataEntity());
        if(object instanceof String){
            this.getView().showErrorNotification(String.valueOf(object));
        } else if(object instanceof ListShowParameter) {
            this.getView().showForm((ListShowParameter) object);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Results are routed by action id: addattfile comes from the attendance file picker and
        // newentry from the rule picker. An empty selection adds nothing.
        if(closedCallBackEvent.getActionId().equals("addattfile")){
            closedCallBackOfAddAttFile(closedCallBackEvent);
        }else if(closedCallBackEvent.getActionId().equals("newentry")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("datainfoentity");
            int currentEntrySize = CollectionUtils.isNotEmpty(entryEntity) ? entryEntity.size() : 0;
            if (CollectionUtils.isNotEmpty(returnData)) {
                // The whole selection is rejected rather than partly added. For example, 7
                // existing rows plus 4 selected makes 11, which is over 10, so no row is added.
                // Each accepted key becomes a new row with only its rule set; the period is chosen
                // later on that row.
                if (returnData.size() + currentEntrySize > 10) {
                    this.getView().showTipNotification(IntegrationKDString.attDataRuleMax());
                    return;
                }
                for (ListSelectedRow selectedRow : returnData) {
                    Long primaryKeyValue = (Long) selectedRow.getPrimaryKeyValue();
                    int newEntryRow = this.getModel().createNewEntryRow("datainfoentity");
                    this.getModel().setValue("attgeneraterule", primaryKeyValue, newEntryRow);
                }
            }
        }
    }

    /**
     * Adds the chosen attendance files as person rows. The files are re-read without an auth check
     * and not limited to current versions, which gives the status, boid and number of each
     * selected id. Files not in normal attendance status are skipped and reported by number. The
     * rest are added unless already listed, and each replaces any existing row of the same boid.
     */
    private void closedCallBackOfAddAttFile(ClosedCallBackEvent closedCallBackEvent) {
        if(null == closedCallBackEvent.getReturnData()){
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData == null || returnData.isEmpty()) {
            return;
        }
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        List<Object> dataList = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // The deletions made by replaceSelect and the batch insert all happen between beginInit
        // and endInit. The entry is then redrawn once by updateView.
        dataModel.beginInit();
        TableValueSetter table = new TableValueSetter();
        Set<Long> ids = new HashSet<>();
        // ids starts with the attendance file ids already in the entry and grows as files are
        // queued. It therefore rejects both files already listed and repeats within one selection.
        dataModel.getEntityEntity("personentity").forEach(data -> ids.add(data.getLong("attfile.id")));
        QFilter qFilter = new QFilter("id", "in", dataList);
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        attFileQueryParam.setqFilter(qFilter);
        attFileQueryParam.setBeCurrent(Boolean.FALSE);
        attFileQueryParam.setAuthCheck(Boolean.FALSE);
        attFileQueryParam.setProperties("id,boid,atttag.attendstatus,number");
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
        // With no existing rows no lookup is made and the map below stays empty, so no replacement
        // can happen.
        List<DynamicObject> selectedFiles = Lists.newArrayListWithExpectedSize(ids.size());
        if(!CollectionUtils.isEmpty(ids)){
            selectedFiles = AttFileQueryServiceImpl.getInstance().queryAttFileByIds(WTCStringUtils.joinOnComma("boid", "id"), new ArrayList<>(ids));
        }
        // Each boid of an already listed file maps to the id of the first file found for it. For
        // example, an existing row for file 501 with boid 500 gives 500 → 501.
        Map<Long, Long> boid2Fid = selectedFiles.stream().collect(Collectors
                .groupingBy(dyn -> dyn.getLong("boid"),
                        Collectors.collectingAndThen(Collectors.toList(), value ->
                                WTCCollectionIndexUtil.getEleFromList(value, 0).isPresent() ?
                                        WTCCollectionIndexUtil.getEleFromList(value, 0).get().getLong("id") :
                                        0L)));
        // The running row index into the TableValueSetter. Table row k becomes the k-th appended
        // person row.
        int tableRow = 0;
        if(null != attFiles && attFiles.size() > 0) {
            List<String> errNumberList = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject attFile : attFiles) {
                long attFileId = attFile.getLong("id");
                String attendStatus = attFile.getString("atttag.attendstatus");
                // Any status other than ATT_NORMAL, including a missing one, skips the file and
                // records its number for the tip.
                if(!HRStringUtils.equals(AttStatusEnum.ATT_NORMAL.getCode(), attendStatus)){
                    errNumberList.add(attFile.getString("number"));
                    continue;
                }
                // Suppose the entry holds file 501 of boid 500 and the user picks file 502 of boid
                // 500. 502 is new to ids, so replaceSelect deletes the 501 row and 502 is queued,
                // leaving one row for that boid. Picking 501 again fails ids.add and is ignored.
                if (attFileId != 0L && ids.add(attFileId)) {
                    replaceSelect(attFile.getLong("boid"), boid2Fid, dataModel);
                    TableValueSetter tableValueSetter = table.addRow();
                    tableValueSetter.set("attfile", attFile.get("id"), tableRow);
                    tableRow++;
                }
            }
            if (WTCCollections.isNotEmpty(errNumberList)) {
                // More than three skipped numbers are cut to the first three plus "...". Five
                // numbers show three and an ellipsis; three or fewer are all listed.
                if (errNumberList.size() > 3) {
                    List<String> newErrNumberList = Lists.newArrayList(errNumberList.get(0), errNumberList.get(1), errNumberList.get(2), "...");
                    this.getView().showTipNotification(ResManager.loadKDString("不可以选择状态为“停止考勤”的考勤档案，已自动隐藏{0}。", "AttDataAddPlugin_0", "wtc-wtis-fromplugin", new Object[]{String.join("，", newErrNumberList)}));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("不可以选择状态为“停止考勤”的考勤档案，已自动隐藏{0}。", "AttDataAddPlugin_0", "wtc-wtis-fromplugin", new Object[]{String.join("，", errNumberList)}));
                }
            }
        }
        // The table is inserted even when it holds no rows, after any deletions made by
        // replaceSelect.
        dataModel.batchCreateNewEntryRow("personentity", table);
        dataModel.endInit();
        this.getView().updateView("personentity");
    }

    /**
     * Looks up the listed file id recorded for this boid and deletes the first person row that
     * holds it. If the boid is unknown or no row matches, nothing changes.
     */
    private void replaceSelect(long boid, Map<Long, Long> boid2Fid, AbstractFormDataModel dataModel) {
        Long fid = boid2Fid.get(boid);
        if(fid!=null) {
            DynamicObjectCollection entityEntity = dataModel.getEntityEntity("personentity");
            int needRemove =-1;
            for(int i =0;i<entityEntity.size();i++) {
                if(entityEntity.get(i).getLong("attfile.id")==fid){
                    needRemove=i;
                    break;
                }
            }
            if(needRemove!=-1) {
                dataModel.deleteEntryRow("personentity",needRemove);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventArgs) {
        // A new form starts with an attendance org the user has permission for, so the newentry
        // and attperiod paths have an org to use. Because there is no previous value,
        // propertyChanged shows no prompt for it.
        super.afterCreateNewData(eventArgs);
        //默认带出用户有权限的考勤组织
        long orgId = HRAuthService.getInstance().getUserHasPerOrgId("wtis_attdata_add", "wtte");
        this.getView().getModel().setValue("orgid", orgId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Each picker is shaped by property name before it opens: an org row's org, the persons
        // excluded from an org row, a row's period, the attendance file picker and the multi-org
        // picker.
        String name = event.getProperty().getName();
        // 组织添加过滤条件
        if (HRStringUtils.equals("org", name)) {
            beforeF7SelectOfOrg(event);
        }else if (HRStringUtils.equals("excludeattperson", name)) {
            // 排除人员
            int index = event.getRow();
            // This picker belongs to one org row. event.getRow() selects that row, and the row's
            // org decides which files can be excluded.
            DynamicObjectCollection orgEntity = this.getView().getModel().getEntryEntity("orgentity");
            DynamicObject orgDy = orgEntity.get(index);
            DynamicObject org = (DynamicObject) orgDy.get("org");
            if (org == null) {
                this.getView().showTipNotification(IntegrationKDString.chooseOrg());
                event.setCancel(true);
                return;
            }
            String orgType = orgDy.getString("orgtype");
            List<Long> orgIdList = Lists.newArrayList(org.getLong("id"));
            QFilter qFilter;
            // For a bos_org org, files are filtered by their org field only. For other types,
            // files are filtered by affiliated admin org, over the org and all sub-orgs found for
            // the current date, with the org permission parameters and the data rule applied. For
            // example, an admin org with two sub-orgs gives an in filter of three ids.
            if (HRStringUtils.equals(orgType, "bos_org")) {
                qFilter = new QFilter("org", "in", org.getLong("id"));
            } else {
                List<Map<String, Object>> adminOrgAllSubList = WTCOrgQuerySupport.getInstance().batchGetAllSubOrg(orgIdList, new Date());
                List<Long> subOrgIdList = adminOrgAllSubList.stream().map((item) -> (Long) item.get("orgId")).collect(Collectors.toList());
                subOrgIdList.add(org.getLong("id"));
                qFilter = new QFilter("affiliateadminorg.id", "in", subOrgIdList);
                ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                listShowParameter.setMultiSelect(true);
                listShowParameter.setCustomParam("orgAppId", "wtte");
                listShowParameter.setCustomParam("orgEntityId", "wtis_payattdatainfo");
                listShowParameter.setCustomParam("orgField", "attfile.affiliateadminorg");
                AttFileQueryServiceImpl.getInstance().setFileF7OrgPerm(listShowParameter, "wtis_payattdatainfo", "wtte");
                addAuth(event);
            }
            event.getCustomQFilters().add(qFilter);
        } else if (HRStringUtils.equals(name, "attperiod")) {
            //判断是否选择考勤人员
            //判断是否选择归属规则
            DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
            DynamicObjectCollection personEntity = this.getModel().getEntryEntity("personentity");
            if(CollectionUtils.isEmpty(orgEntity)&&CollectionUtils.isEmpty(personEntity)){
                this.getView().showTipNotification(IntegrationKDString.chooseAtPerson());
                event.setCancel(true);
                return;
            }
            if(this.getModel().getEntryEntity("datainfoentity").get(event.getRow()).get("attgeneraterule") == null){
                this.getView().showTipNotification(IntegrationKDString.chooseRule());
                event.setCancel(true);
                return;
            }
            // The attendance org's key reaches the period list as the useorg custom parameter.
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("orgid");
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            listShowParameter.setCustomParam("useorg",org.getPkValue());
        }else if("attfilebasef7".equals(name)){
            // The permission setup matches the admin org branch of excludeattperson. The close
            // callback sends the picked files to closedCallBackOfAddAttFile.
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            listShowParameter.setMultiSelect(true);
            listShowParameter.setCustomParam("orgAppId", "wtte");
            listShowParameter.setCustomParam("orgEntityId", "wtis_payattdatainfo");
            listShowParameter.setCustomParam("orgField", "attfile.affiliateadminorg");
            AttFileQueryServiceImpl.getInstance().setFileF7OrgPerm(listShowParameter, "wtis_payattdatainfo", "wtte");
            addAuth(event);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "addattfile"));
        }else if("multadminorg".equals(name)){
            // Orgs already in the org entry are hidden whatever their orgtype, so addbatch cannot
            // add an org twice.
            List<QFilter> customQFilters = event.getCustomQFilters();
            customQFilters.add(new QFilter("id", "not in", getEntryAdminOrg()));
        }
    }

    private Set<Long> getEntryAdminOrg() {
        // Returns the org ids of all org rows, or an empty set when there are none. The multi-org
        // picker uses this set as its not-in list.
        DynamicObjectCollection adminOrgs = this.getModel().getEntryEntity("orgentity");
        if (!CollectionUtils.isEmpty(adminOrgs)) {
            return adminOrgs.stream().map(adminOrg -> adminOrg.getLong("org.id")).collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }

    private void beforeF7SelectOfOrg(BeforeF7SelectEvent event) {
        // Orgs already used by rows of the same orgtype are hidden, including the clicked row's
        // own current org, so one org cannot appear twice under one type. Rows of another type add
        // no restriction.
        int index = event.getRow();
        DynamicObjectCollection orgEntity = this.getView().getModel().getEntryEntity("orgentity");
        DynamicObject orgDy = orgEntity.get(index);
        String orgType = orgDy.getString("orgtype");
        Set<Long> sameOrgIds = orgEntity.stream().filter(e -> HRStringUtils.equals(e.getString("orgtype"), orgType)&&!HRObjectUtils.isEmpty(e.get("org"))).map(org -> org.getLong("org.id")).collect(Collectors.toSet());
        if(!CollectionUtils.isEmpty(sameOrgIds)){
            QFilter qFilter = new QFilter("id", "not in", sameOrgIds);
            event.getCustomQFilters().add(qFilter);
        }
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        // Unless the user holds permission on all orgs, the list is cut to the permitted admin
        // orgs. That set is resolved for the same app, entity, permission item and field as the
        // preOpenForm defaults.
        listShowParameter.setAppId("wtte");
        AuthorizedOrgResult authorizedAdminOrgSet = WTCInvokeServiceHelper.getAuthorizedAdminOrgSet("wtte", "wtis_payattdatainfo", "47150e89000000ac", "attfile.affiliateadminorg");
        boolean hasAllOrgPerm = authorizedAdminOrgSet.isHasAllOrgPerm();
        List<Long> hasPermOrgs = authorizedAdminOrgSet.getHasPermOrgs();
        if (!hasAllOrgPerm) {
            QFilter filter;
            //仅可选择有权限的组织
            if (!WTCCollections.isEmpty(hasPermOrgs)) {
                filter = new QFilter("id", "in", hasPermOrgs);
            } else {
                filter = new QFilter("id", "=", 0L);
            }
            event.getCustomQFilters().add(filter);
        }
        // Only bos_org rows pass these extra custom parameters to the picker.
        if (HRStringUtils.equals(orgType, "bos_org")) {
            event.getFormShowParameter().setCustomParam("orgFuncId", "26");
            event.getFormShowParameter().setCustomParam("showAdminOrgViewType", false);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        // Only the rule and period pickers trigger the repeat check, and it runs over the whole
        // entry after either value is picked.
        BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
        String fieldKey = basedataEdit.getFieldKey();
        if (HRStringUtils.equals(fieldKey, "attgeneraterule")||HRStringUtils.equals(fieldKey, "attperiod")) {
            afterF7SelectOfAttInfo();
        }
    }

    private void afterF7SelectOfAttInfo() {
        // Rows are scanned in order, keeping the periods seen for each rule and skipping rows that
        // lack either value. The first row that repeats an earlier rule and period pair loses its
        // period, a tip names both, and the scan stops. For example, with rows (R1,P1), (R2,P1),
        // (R1,P1) the third row's period is cleared; (R2,P1) stays because the rule differs.
        DynamicObjectCollection collection = this.getModel().getEntryEntity("datainfoentity");
        Map<Long, List<Long>> dataInfoMap = new HashMap<>(16);
        for (int index = 0; index < collection.size(); index++) {
            DynamicObject dynamicObject = collection.get(index);
            DynamicObject rule = dynamicObject.getDynamicObject("attgeneraterule");
            DynamicObject attPeriod = dynamicObject.getDynamicObject("attperiod");
            if (attPeriod == null || rule == null) {
                continue;
            }
            Long ruleId = rule.getLong("id");
            Long periodId = attPeriod.getLong("id");
            List<Long> attPeriodList = dataInfoMap.get(ruleId);
            if(null!=attPeriodList) {
                if(attPeriodList.contains(periodId)) {
                    String ruleName = collection.get(index).getString("attgeneraterule.name");
                    String periodName = collection.get(index).getString("attperiod.name");
                    this.getView().showTipNotification(IntegrationKDString.chooseSame(ruleName, periodName));
                    this.getModel().setValue("attperiod", null, index);
                    return;
                }else {
                    attPeriodList.add(periodId);
                    dataInfoMap.put(ruleId,attPeriodList);
                }
            }else {
                attPeriodList=new ArrayList<>(10);
                attPeriodList.add(periodId);
                dataInfoMap.put(ruleId,attPeriodList);
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // When the form was opened from another page, the parent runs its refresh operation, and
        // that action is sent to the parent view so it takes effect there.
        super.beforeClosed(event);
        if (this.getView().getParentView() != null) {
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Builds the parameter map from the org rows, excluded persons, person rows and attendance
     * org. Each rule and period row is then checked against the files the user can reach. On
     * success, the rows are added to the map, which is returned to the parent, and the form
     * closes.
     */
    private void dispatch() {
        //通过考勤组织/行政组织分录筛选考勤人员单据体
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
        List<Long> excludeIdList = Lists.newArrayListWithExpectedSize(16);
        List<Long> orgList = Lists.newArrayListWithExpectedSize(16);
        List<Long> adminOrgList = Lists.newArrayListWithExpectedSize(16);
        //筛选考勤组织和行政组织
        for (DynamicObject entity : orgEntity) {
            // Excluded persons of every org row are pooled, even for rows whose org is empty. Rows
            // with an org go to ORG_ID_LIST when their type is bos_org and to ADMIN_ORG_ID_LIST
            // otherwise.
            excludeIdList.addAll(entity.getDynamicObjectCollection("excludeattperson").stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList()));
            String orgType = entity.getString("orgtype");
            DynamicObject org = (DynamicObject) entity.get("org");
            if (org != null) {
                if (HRStringUtils.equals(orgType, "bos_org")) {
                    orgList.add(org.getLong("id"));
                } else {
                    adminOrgList.add(org.getLong("id"));
                }
            }
        }
        //筛选按考勤人员分录
        DynamicObjectCollection data = this.getModel().getEntryEntity("personentity");
        List<Long> attFileIds = data.stream().map(attFile -> attFile.getLong("attfile.id")).collect(Collectors.toList());
        //收集考勤期间和归属规则分录
        DynamicObjectCollection dataInfoEntity = this.getModel().getEntryEntity("datainfoentity");
        List<Map<String, Long>> dataInfoEntryList = Lists.newArrayListWithExpectedSize(dataInfoEntity.size());
        long orgId = this.getModel().getDataEntity().getLong("orgid.id");
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);
        params.put("personentity", attFileIds);
        params.put("orgid", orgId);
        params.put("ORG_ID_LIST", orgList);
        params.put("ADMIN_ORG_ID_LIST", adminOrgList);
        params.put("EXCLUDE_FILE_LIST", excludeIdList);
        // checkAttFileParam is a separate copy, so the per-row period and rule keys put below
        // never reach the returned params. Each pass overwrites both keys with the current row's
        // values.
        Map<String, Object> checkAttFileParam = Maps.newHashMapWithExpectedSize(10);
        checkAttFileParam.putAll(params);
        for (DynamicObject dyn : dataInfoEntity) {
            Map<String, Long> entryMap = Maps.newHashMapWithExpectedSize(2);
            entryMap.put("attperiodId", dyn.getLong("attperiod.id"));
            entryMap.put("attgenerateruleId", dyn.getLong("attgeneraterule.id"));
            // 获取权限下的考勤档案
            checkAttFileParam.putAll(entryMap);
            List<DynamicObject> attFileList = AttDataAddHelper.getAttDataAddFiles(checkAttFileParam, attFileIds, new ArrayList<>());
            // Only files whose usablestatus is "0" count. Their boids are gathered, but only
            // whether the set is empty is used.
            Set<Long> usableAttFileBoIds = attFileList.stream().filter(attFile -> WTCStringUtils.equals(attFile.getString("usablestatus"), "0")).map(attFile -> attFile.getLong("boid")).collect(Collectors.toSet());
            // 没有可用的考勤档案时提示并中止
            if (WTCCollections.isEmpty(usableAttFileBoIds)) {
                // The first row without usable files stops everything: the error names its period,
                // nothing is returned and the form stays open.
                String periodName = dyn.getString("attperiod.name");
                this.getView().showErrorNotification(ResManager.loadKDString("考勤期间{0}内未找到权限下的考勤档案，请重新选择人员。", "AttDataAddPlugin_1", "wtc-wtis-fromplugin", new Object[]{periodName}));
                return;
            }
            dataInfoEntryList.add(entryMap);
        }
        // The rows are attached only after every row passed. The parent receives the person, org
        // and exclusion lists, the attendance org id and one map of period and rule ids per row.
        params.put("datainfoentity", dataInfoEntryList);
        this.getView().returnDataToParent(params);
        //关闭当前界面
        this.getView().close();
    }

    /**
     * 添加人员权限
     * @param event f7选择权限数据
     */
    private void addAuth(BeforeF7SelectEvent event) {
        // Adds the current user's data rule for the attfile property on the same app, entity and
        // permission item. When the service returns no rule, the picker gets no extra filter.
        QFilter dataRuleForBdProp = HRCSMServiceImpl.getInstance().getDataRuleForBdProp(RequestContext.get().getCurrUserId(),"wtte","wtis_payattdatainfo","attfile","47150e89000000ac",new HashMap<>());
        if(null != dataRuleForBdProp){
            event.getCustomQFilters().add(dataRuleForBdProp);
        }
    }

}
