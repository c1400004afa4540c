/*
 * Runs a modal form where the user chooses a scope (organization rows, individual attendance
 * files, or both) and up to ten rule/period pairs, checks them, and returns the collected ids to
 * the view that opened it. registerListener sends each F7 lookup to a helper that adds filters for
 * orgs already chosen, for the user's data permissions, and for fields that must be filled first.
 * Closed callbacks tagged "addattfile" and "newentry" write the picked rows into personentity and
 * datainfoentity. Turning useorg or useattperson off clears the matching grid, and ids picked in
 * multadminorg are copied into orgentity rows and then cleared. btnjobdispatch first has to pass
 * checkUseOrgOrAttPerson and checkDataInfo in beforeDoOperation; dispatch then checks every pair
 * for usable files before it returns params to the parent and closes.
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

import kd.bos.bill.OperationStatus;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.MainOrgChangeListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.org.WTCOrgQuerySupport;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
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
 * 新增数据
 */

public final class AttDataAddFormPlugin extends HRDataBaseEdit implements AttDataAddConstants, BeforeF7SelectListener, AfterF7SelectListener, MainOrgChangeListener {
    private static final Log LOG = LogFactory.getLog(AttDataAddFormPlugin.class);

    /**
     * When the opener passed no customHREntityNumber (null or empty text), sets the entity number,
     * the permission item id and the parent F7 property that the permission handling uses. The
     * same permission item id and property appear again in beforeF7SelectOfOrg and addAuth. If the
     * opener does pass a number, none of the three is set here.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Object fromNumber = formShowParameter.getCustomParam("customHREntityNumber");
        if (fromNumber == null || WTCStringUtils.isEmpty(String.valueOf(fromNumber))) {
            formShowParameter.setCustomParam("customHREntityNumber", "wtis_payattdatainfo");
            formShowParameter.setCustomParam("customHRPermItemId", "47150e89000000ac");
            formShowParameter.setCustomParam("custom_parent_f7_prop", "attfile.affiliateadminorg");
        }
    }


    /**
     * Every field whose lookup is filtered must be registered here. Only attgeneraterule and
     * attperiod also get the after-select hook, because those two fields together form the pair
     * that afterF7SelectOfAttInfo checks for repeats.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BasedataEdit personEdit = this.getView().getControl("excludeattperson");
        personEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEdit = this.getView().getControl("org1");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit ruleEdit = this.getView().getControl("attgeneraterule");
        ruleEdit.addBeforeF7SelectListener(this);
        ruleEdit.addAfterF7SelectListener(this);
        BasedataEdit periodEdit = this.getView().getControl("attperiod");
        periodEdit.addBeforeF7SelectListener(this);
        periodEdit.addAfterF7SelectListener(this);
        BasedataEdit attFileBaseF7 = this.getControl("attfilebasef7");
        attFileBaseF7.addBeforeF7SelectListener(this);
        MulBasedataEdit multAdminOrgEdit = this.getView().getControl("multadminorg");
        multAdminOrgEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Handles the two scope switches and the batch admin-org picker. Turning useorg on adds one
     * blank org row. Turning useattperson on adds no rows, because person rows only come from the
     * attfilebasef7 lookup. Turning either switch off deletes every row of its grid.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs ee) {
        String name = ee.getProperty().getName();
        if (HRStringUtils.equals(name, "useorg")) {
            // The new value comes from the first ChangeData. If the change set is empty it counts
            // as false, so the grid is cleared.
            Boolean newValue = (Boolean) (WTCCollectionIndexUtil.getEleFromArr(ee.getChangeSet(), 0).isPresent() ? WTCCollectionIndexUtil.getEleFromArr(ee.getChangeSet(), 0).get().getNewValue() : Boolean.FALSE);
            if (!newValue) {
                this.getModel().deleteEntryData("orgentity");
            } else {
                this.getModel().createNewEntryRow("orgentity");
            }
        } else if (HRStringUtils.equals(name, "useattperson")) {
            Boolean newValue = (Boolean) (WTCCollectionIndexUtil.getEleFromArr(ee.getChangeSet(), 0).isPresent() ? WTCCollectionIndexUtil.getEleFromArr(ee.getChangeSet(), 0).get().getNewValue() : Boolean.FALSE);
            if (!newValue) {
                this.getModel().deleteEntryData("personentity");
            }
        } else if ("multadminorg".equals(name)) {
            Set<Long> ids = getAdminOrg();
            addEntry(ids);
        }
    }

    /**
     * addattperson clicks the attfilebasef7 lookup from code, and its result comes back through
     * closedCallBack under action id "addattfile". btnjobdispatch only reaches this point when
     * beforeDoOperation did not cancel it. Any exception from dispatch is logged with its stack
     * and raised again as a KDBizException with a generic localized message.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (HRStringUtils.equals("addattperson", operateKey)) {
            BasedataEdit attFileF7 = this.getControl("attfilebasef7");
            attFileF7.click();
        } else if (HRStringUtils.equals("btnjobdispatch", operateKey)) {
            try {
                dispatch();
            } catch (Exception ex) {
                LOG.warn("数据生成时出现异常", ex);
                throw new KDBizException(ResManager.loadKDString("数据生成时出现异常。", "AttDataAddPlugin_01", "wtc-wtis-fromplugin", new Object[0]));
            }
        } else if (HRStringUtils.equals("queryperson", operateKey)) {
            showAttFileInfoDetails();
        }
    }

    /**
     * addbatch opens the multi-select admin-org picker, and the picked ids arrive later through
     * propertyChanged. btnjobdispatch is cancelled if either check fails. Because || stops early,
     * checkDataInfo runs only when the scope check passes, so the user sees at most one tip.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (HRStringUtils.equals("addbatch", operateKey)) {
            MulBasedataEdit basedataEdit = this.getView().getControl("multadminorg");
            basedataEdit.click();
        } else if (HRStringUtils.equals("btnjobdispatch", operateKey)) {
            args.setCancel(!this.checkUseOrgOrAttPerson() || !this.checkDataInfo());
        } else if (HRStringUtils.equals("newentry", operateKey)) {
            beforeDoOperationOfNewEntry(args);
        }

    }


    /**
     * Sends each lookup to the helper for its field. For multadminorg, org ids already in
     * orgentity are hidden so the batch picker cannot add a second row for an org that is there.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if (HRStringUtils.equals("org1", name)) {
            beforeF7SelectOfOrg(event);
        } else if (HRStringUtils.equals("excludeattperson", name)) {
            beforeF7SelectOfExcludePerson(event);
        } else if (HRStringUtils.equals(name, "attperiod")) {
            beforeF7SelectOfAttPeriod(event);
        } else if ("attfilebasef7".equals(name)) {
            beforeF7SelectOfAttFile(event);
        } else if ("multadminorg".equals(name)) {
            List<QFilter> customQFilters = event.getCustomQFilters();
            customQFilters.add(new QFilter("id", "not in", getEntryAdminOrg()));
        }
    }

    /**
     * The duplicate check runs only after a rule or period is picked through F7. Rows added by
     * closedCallBackOfNewEntry do not trigger it.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        BasedataEdit basedataEdit = (BasedataEdit) event.getSource();
        String fieldKey = basedataEdit.getFieldKey();
        if (HRStringUtils.equals(fieldKey, "attgeneraterule") || HRStringUtils.equals(fieldKey, "attperiod")) {
            afterF7SelectOfAttInfo();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action ids match the CloseCallBack tags set in beforeF7SelectOfAttFile and
        // beforeDoOperationOfNewEntry. Any other id is ignored.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "addattfile")) {
            closedCallBackOfAddAttFile(closedCallBackEvent);
        } else if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "newentry")) {
            closedCallBackOfNewEntry(closedCallBackEvent);
        }
    }

    /**
     * The header org is made mandatory only in ADDNEW status. In other statuses it keeps the
     * setting from the form design.
     */
    @Override
    public void afterCreateNewData(EventObject ee) {
        super.afterCreateNewData(ee);
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            BasedataEdit orgEdit = this.getView().getControl("org");
            orgEdit.setMustInput(true);
        }
    }


    /**
     * Asks the parent view to refresh and sends that pending action with this view's response, so
     * the parent shows fresh data after this form closes. Nothing happens when the form has no
     * parent view.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        if (this.getView().getParentView() != null) {
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Appends one orgentity row per id, after the rows already there, and marks each as an
     * administrative org. Example: with 2 existing rows and ids {7, 9}, two rows are created and
     * filled at indexes 2 and 3. The order follows the set's iteration order, not the order of
     * picking. beginInit/endInit wrap the bulk setValue calls, and updateView then redraws the
     * grid.
     */
    private void addEntry(Set<Long> ids) {
        if (!CollectionUtils.isEmpty(ids)) {
            this.getModel().beginInit();
            int count = ids.size();
            DynamicObjectCollection adminOrgs = this.getModel().getEntryEntity("orgentity");
            int curNum = adminOrgs.size();
            this.getModel().batchCreateNewEntryRow("orgentity", count);
            for (Long id : ids) {
                this.getModel().setValue("orgtype", "haos_adminorghrf7", curNum);
                this.getModel().setValue("org1", id, curNum);
                curNum++;
            }
            this.getModel().endInit();
            // Clears the picker so the same ids are not added again on the next pick.
            this.getModel().setValue("multadminorg", null);
            this.getView().updateView("orgentity");
        }
    }

    /**
     * Reads the fbasedataid reference of every multadminorg entry and drops id 0, so a blank
     * reference never becomes an org row. A null or empty collection gives an empty, immutable
     * set.
     */
    private Set<Long> getAdminOrg() {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        DynamicObjectCollection adminOrgs = dynamicObject.getDynamicObjectCollection("multadminorg");
        if (!CollectionUtils.isEmpty(adminOrgs)) {
            return adminOrgs.stream().map(ob -> {
                return WTCDynamicObjectUtils.getBaseDataId(ob, "fbasedataid");
            }).filter((id) -> {
                return id.longValue() != 0L;
            }).collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    /**
     * Stops at the first row whose org1 is blank, shows the missPerson tip and returns false. An
     * empty or null grid passes.
     */
    private boolean checkUseOrgEntry(DynamicObjectCollection orgEntity) {
        if (WTCCollections.isNotEmpty(orgEntity)) {
            for (DynamicObject entity : orgEntity) {
                DynamicObject org = (DynamicObject) entity.get("org1");
                if (HRObjectUtils.isEmpty(org)) {
                    this.getView().showTipNotification(IntegrationKDString.missPerson());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With both switches on, one non-empty grid is enough, but every org row that exists must have
     * an org. With only useorg on, orgentity must be non-empty and every row filled. With only
     * useattperson on, personentity just has to be non-empty. With neither switch on, the check
     * always passes.
     */
    private boolean checkUseOrgOrAttPerson() {
        boolean useOrg = this.getModel().getDataEntity().getBoolean("useorg");
        boolean useAttPerson = this.getModel().getDataEntity().getBoolean("useattperson");
        if (useAttPerson && useOrg) {
            DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
            DynamicObjectCollection personEntity = this.getModel().getEntryEntity("personentity");
            if (WTCCollections.isEmpty(orgEntity) && WTCCollections.isEmpty(personEntity)) {
                this.getView().showTipNotification(IntegrationKDString.missPerson());
                return false;
            } else {
                return this.checkUseOrgEntry(orgEntity);
            }
        } else if (useOrg) {
            DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
            if (CollectionUtils.isEmpty(orgEntity)) {
                this.getView().showTipNotification(IntegrationKDString.missPerson());
                return false;
            } else {
                return this.checkUseOrgEntry(orgEntity);
            }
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
     * At least one row is required, and every row needs both a rule and a period. The rule is
     * checked first, so a row with neither reports the missing rule. Checking stops at the first
     * failing row.
     */
    private boolean checkDataInfo() {
        DynamicObjectCollection dataInfoEntity = this.getModel().getEntryEntity("datainfoentity");
        if (CollectionUtils.isEmpty(dataInfoEntity)) {
            this.getView().showTipNotification(IntegrationKDString.pushMsg());
            return false;
        } else {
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
    }

    /**
     * 新增集合类型的基础资料时，弹出过滤的f7，进行多选操作。
     */
    private void beforeDoOperationOfNewEntry(BeforeDoOperationEventArgs args) {
        args.setCancel(true);
        if (this.getModel().getEntryEntity("datainfoentity").size() >= 10) {
            this.getView().showTipNotification(IntegrationKDString.attDataRuleMax());
            return;
        }
        if (Objects.isNull(this.getModel().getDataEntity().getDynamicObject("org"))) {
            this.getView().showTipNotification(IntegrationKDString.chooseOrg());
            return;
        }

        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        ListShowParameter listShowParameter = new ListShowParameter();
        // 设置使用组织为当前选择的组织
        listShowParameter.setUseOrgId((Long) org.getPkValue());
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("960px");
        cssValue.setHeight("580px");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        listShowParameter.setOpenStyle(style);
        listShowParameter.setMultiSelect(true);
        // Shows the wtis_integrationrulequery list inside the generic bos_listf7 lookup form.
        // Lookup mode with multi-select makes the chosen rows come back to the "newentry"
        // callback.
        listShowParameter.setBillFormId("wtis_integrationrulequery");
        listShowParameter.setFormId("bos_listf7");
        // 过滤启用且状态为C的数据。
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C")));
        listShowParameter.setLookUp(true);
        listShowParameter.setHasRight(true);
        listShowParameter.setShowTitle(false);
        // 设置返回消息回调事件
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "newentry"));
        this.getView().showForm(listShowParameter);

    }

    /**
     * 查看考勤档案详情
     */
    private void showAttFileInfoDetails() {
        Object object = AttDataServiceImpl.getInstance().showAttFileInfoDetails(this.getView().getModel().getDataEntity());
        if (object instanceof String) {
            this.getView().showErrorNotification(String.valueOf(object));
        } else if (object instanceof ListShowParameter) {
            this.getView().showForm((ListShowParameter) object);
        }

    }

    /**
     * A null or empty result (the user cancelled) adds nothing. A selection that would push the
     * grid over 10 rows is refused as a whole, not cut down: 8 existing rows plus 3 picked is 11,
     * so nothing is added. Each picked primary key becomes the rule of a new row, and the period
     * is left for the user. The same rule may sit in several rows; only a repeated rule/period
     * pair is caught, in afterF7SelectOfAttInfo.
     */
    private void closedCallBackOfNewEntry(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("datainfoentity");
        int currentEntrySize = CollectionUtils.isNotEmpty(entryEntity) ? entryEntity.size() : 0;
        if (CollectionUtils.isNotEmpty(returnData)) {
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

    /**
     * Turns the files picked in attfilebasef7 into personentity rows. It reloads the picked files
     * to read each one's boid, attendance status and number, and looks up the files already in the
     * grid to map each boid to the file id held there. Files that are not in normal attendance
     * status are left out and listed in a tip. Each normal file not already present replaces any
     * row with the same boid and is appended in a single batch.
     */
    private void closedCallBackOfAddAttFile(ClosedCallBackEvent closedCallBackEvent) {
        if (null == closedCallBackEvent.getReturnData()) {
            return;
        }

        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData != null && !returnData.isEmpty()) {

            AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
            List<Object> dataList = returnData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            // Init mode covers both the row deletions in replaceSelect and the batch insert.
            // endInit and updateView at the end redraw the grid once.
            dataModel.beginInit();
            TableValueSetter table = new TableValueSetter();
            // Starts with the file ids already in the grid and gains every accepted file. This one
            // set blocks duplicates of existing rows and repeats within the same selection.
            Set<Long> ids = new HashSet<>();
            dataModel.getEntityEntity("personentity").forEach((data) -> {
                ids.add(data.getLong("attfile.id"));
            });
            QFilter qFilter = new QFilter("id", "in", dataList);
            AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
            attFileQueryParam.setqFilter(qFilter);
            attFileQueryParam.setBeCurrent(Boolean.FALSE);
            attFileQueryParam.setAuthCheck(Boolean.FALSE);
            // Loads only the properties read below: id, boid, attendance status and number.
            attFileQueryParam.setProperties("id,boid,atttag.attendstatus,number");
            List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
            List<DynamicObject> selectedFiles = Lists.newArrayListWithExpectedSize(ids.size());
            // The query for existing rows runs only when the grid already holds files. Otherwise
            // selectedFiles stays empty and no row is ever replaced.
            if (!CollectionUtils.isEmpty(ids)) {
                selectedFiles = AttFileQueryServiceImpl.getInstance().queryAttFileByIds(WTCStringUtils.joinOnComma("boid", "id"), new ArrayList<>(ids));
            }

            // Maps each boid in the grid to the id of the first file found for it. Example: the
            // grid holds file 101 with boid 5, so the map is {5: 101}. Picking file 102, which
            // also has boid 5, removes the row for 101 and adds 102.
            Map<Long, Long> boid2Fid = selectedFiles.stream().collect(Collectors.groupingBy((dyn) -> {
                return dyn.getLong("boid");
            }, Collectors.collectingAndThen(Collectors.toList(), (value) -> {
                return WTCCollectionIndexUtil.getEleFromList(value, 0).isPresent() ? WTCCollectionIndexUtil.getEleFromList(value, 0).get().getLong("id") : 0L;
            })));
            // Counts the rows in the TableValueSetter being built, starting at 0. It is not an
            // index into the grid.
            int tableRow = 0;
            if (null != attFiles && attFiles.size() > 0) {
                List<String> errNumberList = Lists.newArrayListWithExpectedSize(16);
                for (DynamicObject attFile : attFiles) {
                    long attFileId = attFile.getLong("id");
                    String attendStatus = attFile.getString("atttag.attendstatus");
                    // Any status whose code differs from ATT_NORMAL is refused, and the file's
                    // number is kept for the tip.
                    if (!HRStringUtils.equals(AttStatusEnum.ATT_NORMAL.getCode(), attendStatus)) {
                        errNumberList.add(attFile.getString("number"));
                    } else {
                        // ids.add returns false for an id already present, so the same file is
                        // never added twice. Id 0 is skipped as well.
                        if (0L != attFileId && ids.add(attFileId)) {
                            this.replaceSelect(attFile.getLong("boid"), boid2Fid, dataModel);
                            TableValueSetter tableValueSetter = table.addRow();
                            tableValueSetter.set("attfile", attFile.get("id"), tableRow);
                            tableRow++;
                        }
                    }
                }
                if (WTCCollections.isNotEmpty(errNumberList)) {

                    // At most three numbers are shown, followed by "...". With five refused files
                    // A to E, the tip lists A, B, C and then "...".
                    if (errNumberList.size() > 3) {
                        List<String> newErrNumberList = Lists.newArrayList(errNumberList.get(0), errNumberList.get(1), errNumberList.get(2), "...");
                        this.getView().showTipNotification(ResManager.loadKDString("不可以选择状态为“停止考勤”的考勤档案，已自动隐藏{0}。", "AttDataAddPlugin_0", "wtc-wtis-fromplugin", new Object[]{String.join("，", newErrNumberList)}));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("不可以选择状态为“停止考勤”的考勤档案，已自动隐藏{0}。", "AttDataAddPlugin_0", "wtc-wtis-fromplugin", new Object[]{String.join("，", errNumberList)}));
                    }
                }

            }

            // Appends the collected rows after the remaining rows, some of which replaceSelect may
            // have removed. An empty setter adds no rows.
            dataModel.batchCreateNewEntryRow("personentity", table);
            dataModel.endInit();
            this.getView().updateView("personentity");
        }
    }


    /**
     * Deletes the first personentity row whose attfile id equals the file recorded for this boid
     * in boid2Fid. Nothing is deleted when the boid has no entry, or when no row holds that file
     * any more. boid2Fid is built once before the loop in the caller and is not updated as rows
     * are removed.
     */
    private void replaceSelect(long boid, Map<Long, Long> boid2Fid, AbstractFormDataModel dataModel) {
        Long fid = boid2Fid.get(boid);
        if (fid != null) {
            DynamicObjectCollection entityEntity = dataModel.getEntityEntity("personentity");
            int needRemove = -1;
            for (int i = 0; i < entityEntity.size(); i++) {
                if (entityEntity.get(i).getLong("attfile.id") == fid.longValue()) {
                    needRemove = i;
                    break;
                }
            }

            if (needRemove != -1) {
                dataModel.deleteEntryRow("personentity", needRemove);
            }

        }
    }

    /**
     * 排除考勤人员F7组织范围
     */
    private void beforeF7SelectOfExcludePerson(BeforeF7SelectEvent event) {
        int index = event.getRow();
        DynamicObjectCollection orgEntity = this.getView().getModel().getEntryEntity("orgentity");
        DynamicObject orgDy = orgEntity.get(index);
        DynamicObject org = (DynamicObject) orgDy.get("org1");
        if (org == null) {
            this.getView().showTipNotification(IntegrationKDString.chooseOrg());
            event.setCancel(true);
            return;
        }
        String orgType = orgDy.getString("orgtype");
        List<Long> orgIdList = Lists.newArrayList(org.getLong("id"));
        QFilter qFilter;
        if (HRStringUtils.equals(orgType, "bos_org")) {
            qFilter = new QFilter("org", "in", org.getLong("id"));
        } else {
            // The sub-org tree is taken as of the current time, and each result map carries the
            // sub-org id under "orgId".
            List<Map<String, Object>> adminOrgAllSubList = WTCOrgQuerySupport.getInstance().batchGetAllSubOrg(orgIdList, new Date());
            List<Long> subOrgIdList = adminOrgAllSubList.stream().map((item) -> (Long) item.get("orgId")).collect(Collectors.toList());
            // Adds the chosen org itself, so files attached directly to it also match.
            subOrgIdList.add(org.getLong("id"));
            qFilter = new QFilter("affiliateadminorg.id", "in", subOrgIdList);
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            listShowParameter.setMultiSelect(true);
            listShowParameter.setCustomParam("orgAppId", "wtte");
            listShowParameter.setCustomParam("orgEntityId", "wtis_payattdatainfo");
            listShowParameter.setCustomParam("orgField", "attfile.affiliateadminorg");
            AttFileQueryServiceImpl.getInstance().setFileF7OrgPerm(listShowParameter, "wtis_payattdatainfo", "wtte");
            this.addAuth(event);
        }
        event.getCustomQFilters().add(qFilter);
    }

    /**
     * 考勤期间F7：需先选择人员和考勤规则，并按当前组织过滤
     */
    private void beforeF7SelectOfAttPeriod(BeforeF7SelectEvent event) {
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
        DynamicObjectCollection personEntity = this.getModel().getEntryEntity("personentity");
        if (CollectionUtils.isEmpty(orgEntity) && CollectionUtils.isEmpty(personEntity)) {
            this.getView().showTipNotification(IntegrationKDString.chooseAtPerson());
            event.setCancel(true);
        } else {
            if (this.getModel().getEntryEntity("datainfoentity").get(event.getRow()).get("attgeneraterule") == null) {
                this.getView().showTipNotification(IntegrationKDString.chooseRule());
                event.setCancel(true);
            } else {
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                if (org == null) {
                    this.getView().showTipNotification(IntegrationKDString.chooseOrg());
                    event.setCancel(true);
                    return;
                }
                ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                listShowParameter.setCustomParam("useorg", org.getPkValue());
            }

        }
    }

    /**
     * 考勤档案F7：多选、组织权限过滤并设置选择回调
     */
    private void beforeF7SelectOfAttFile(BeforeF7SelectEvent event) {
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        listShowParameter.setMultiSelect(true);
        listShowParameter.setCustomParam("orgAppId", "wtte");
        listShowParameter.setCustomParam("orgEntityId", "wtis_payattdatainfo");
        listShowParameter.setCustomParam("orgField", "attfile.affiliateadminorg");
        AttFileQueryServiceImpl.getInstance().setFileF7OrgPerm(listShowParameter, "wtis_payattdatainfo", "wtte");
        this.addAuth(event);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addattfile"));
    }

    /**
     * 获取已有的行政组织
     */
    private Set<Long> getEntryAdminOrg() {
        DynamicObjectCollection adminOrgs = this.getModel().getEntryEntity("orgentity");
        if (!CollectionUtils.isEmpty(adminOrgs)) {
            return adminOrgs.stream().map(ob -> {
                return WTCDynamicObjectUtils.getBaseDataId(ob, "org1");
            }).collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    /**
     * 考勤组织F7：排除同类型已选组织，并按权限过滤组织
     */
    private void beforeF7SelectOfOrg(BeforeF7SelectEvent event) {
        int index = event.getRow();
        DynamicObjectCollection orgEntity = this.getView().getModel().getEntryEntity("orgentity");
        DynamicObject orgDy = orgEntity.get(index);
        String orgType = orgDy.getString("orgtype");
        Set<Long> sameOrgIds = orgEntity.stream().filter((entity) -> {
            return HRStringUtils.equals(entity.getString("orgtype"), orgType) && !HRObjectUtils.isEmpty(entity.get("org1"));
        }).map((org) -> {
            return WTCDynamicObjectUtils.getBaseDataId(org, "org1");
        }).collect(Collectors.toSet());

        if (!CollectionUtils.isEmpty(sameOrgIds)) {
            event.getCustomQFilters().add(new QFilter("id", "not in", sameOrgIds));
        }
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        listShowParameter.setAppId("wtte");
        AuthorizedOrgResult authorizedAdminOrgSet = WTCInvokeServiceHelper.getAuthorizedAdminOrgSet("wtte", "wtis_payattdatainfo", "47150e89000000ac", "attfile.affiliateadminorg");
        boolean hasAllOrgPerm = authorizedAdminOrgSet.isHasAllOrgPerm();
        List<Long> hasPermOrgs = authorizedAdminOrgSet.getHasPermOrgs();
        if (!hasAllOrgPerm) {
            QFilter filter;
            if (!WTCCollections.isEmpty(hasPermOrgs)) {
                filter = new QFilter("id", "in", hasPermOrgs);
            } else {
                filter = new QFilter("id", "=", 0L);
            }
            event.getCustomQFilters().add(filter);
        }


        // Only bos_org rows get orgFuncId and have the admin-org view type switched off.
        if (HRStringUtils.equals(orgType, "bos_org")) {
            event.getFormShowParameter().setCustomParam("orgFuncId", "26");
            event.getFormShowParameter().setCustomParam("showAdminOrgViewType", Boolean.FALSE);
        }

    }

    /**
     * Walks datainfoentity in row order and groups period ids by rule id. The first row whose
     * rule/period pair already appeared in an earlier row gets a tip and has its period cleared,
     * and the walk stops there. Rows missing either the rule or the period are skipped. Example:
     * with rows (R1,P1), (R2,P1), (R1,P1), row 2 repeats row 0, so row 2's period becomes null.
     */
    private void afterF7SelectOfAttInfo() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("datainfoentity");
        Map<Long, List<Long>> dataInfoMap = new HashMap<>(16);
        for (int index = 0; index < collection.size(); ++index) {
            DynamicObject dynamicObject = collection.get(index);
            DynamicObject rule = dynamicObject.getDynamicObject("attgeneraterule");
            DynamicObject attPeriod = dynamicObject.getDynamicObject("attperiod");
            if (attPeriod != null && rule != null) {
                Long ruleId = rule.getLong("id");
                Long periodId = attPeriod.getLong("id");
                List<Long> attPeriodList = dataInfoMap.get(ruleId);
                if (null != attPeriodList) {
                    if (attPeriodList.contains(periodId)) {
                        String ruleName = collection.get(index).getString("attgeneraterule.name");
                        String periodName = collection.get(index).getString("attperiod.name");
                        this.getView().showTipNotification(IntegrationKDString.chooseSame(ruleName, periodName));
                        // Clearing the later row keeps the first occurrence. Because of the break,
                        // only one repeat is handled each time the check runs.
                        this.getModel().setValue("attperiod", null, index);
                        break;
                    }
                    attPeriodList.add(periodId);
                    dataInfoMap.put(ruleId, attPeriodList);
                } else {
                    attPeriodList = new ArrayList<>(10);
                    attPeriodList.add(periodId);
                    dataInfoMap.put(ruleId, attPeriodList);
                }
            }
        }
    }


    /**
     * Builds the map returned to the parent. It holds the chosen file ids, the header org id,
     * bos_org ids, admin-org ids, excluded file ids, and one map per datainfo row with attperiodId
     * and attgenerateruleId. Before anything is returned, every pair goes through
     * AttDataAddHelper.getAttDataAddFiles. If none of the files found for a pair has usablestatus
     * "0", an error naming the period is shown and the form stays open with nothing returned.
     */
    private void dispatch() {
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");

        List<Long> excludeIdList = Lists.newArrayListWithExpectedSize(16);
        List<Long> orgList = Lists.newArrayListWithExpectedSize(16);
        List<Long> adminOrgList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject entity : orgEntity) {
            // Excluded files from all org rows are pooled into one list, not kept per org.
            excludeIdList.addAll(entity.getDynamicObjectCollection("excludeattperson").stream().map((dy) -> {
                return dy.getLong("fbasedataid_id");
            }).collect(Collectors.toList()));
            String orgType = entity.getString("orgtype");
            DynamicObject org = (DynamicObject) entity.get("org1");
            // Rows without an org are skipped. orgtype bos_org goes to ORG_ID_LIST, and every
            // other type goes to ADMIN_ORG_ID_LIST.
            if (org != null) {
                if (HRStringUtils.equals(orgType, "bos_org")) {
                    orgList.add(org.getLong("id"));
                } else {
                    adminOrgList.add(org.getLong("id"));
                }
            }
        }

        DynamicObjectCollection data = this.getModel().getEntryEntity("personentity");
        List<Long> attFileIds = data.stream().map((attFile) -> {
            return WTCDynamicObjectUtils.getBaseDataId(attFile, "attfile");
        }).collect(Collectors.toList());
        DynamicObjectCollection dataInfoEntity = this.getModel().getEntryEntity("datainfoentity");
        List<Map<String, Long>> dataInfoEntryList = Lists.newArrayListWithExpectedSize(dataInfoEntity.size());
        long orgId = WTCDynamicObjectUtils.getBaseDataId(this.getModel().getDataEntity(), "org");
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put("personentity", attFileIds);
        params.put("orgid", orgId);
        params.put("ORG_ID_LIST", orgList);
        params.put("ADMIN_ORG_ID_LIST", adminOrgList);
        params.put("EXCLUDE_FILE_LIST", excludeIdList);
        // checkAttFileParam starts as a copy of params. Each pass of the loop overwrites its
        // period and rule keys, so the helper always sees the current row's pair.
        Map<String, Object> checkAttFileParam = Maps.newHashMapWithExpectedSize(10);
        checkAttFileParam.putAll(params);
        for (DynamicObject dyn : dataInfoEntity) {
            Map<String, Long> entryMap = Maps.newHashMapWithExpectedSize(2);
            entryMap.put("attperiodId", dyn.getLong("attperiod.id"));
            entryMap.put("attgenerateruleId", dyn.getLong("attgeneraterule.id"));
            checkAttFileParam.putAll(entryMap);
            List<DynamicObject> attFileList = AttDataAddHelper.getAttDataAddFiles(checkAttFileParam, attFileIds, new ArrayList<>());
            Set<Long> usableAttFileBoIds = attFileList.stream().filter((attFile) -> {
                return WTCStringUtils.equals(attFile.getString("usablestatus"), "0");
            }).map((attFile) -> {
                return attFile.getLong("boid");
            }).collect(Collectors.toSet());
            // One pair with no usable file stops the whole dispatch, so the returned list always
            // covers every row.
            if (WTCCollections.isEmpty(usableAttFileBoIds)) {
                String periodName = dyn.getString("attperiod.name");
                this.getView().showErrorNotification(ResManager.loadKDString("考勤期间{0}内未找到权限下的考勤档案，请重新选择人员。", "AttDataAddPlugin_1", "wtc-wtis-fromplugin", new Object[]{periodName}));
                return;
            }
            dataInfoEntryList.add(entryMap);
        }
        params.put("datainfoentity", dataInfoEntryList);
        // Marks the model unchanged before closing, so the close does not count as leaving unsaved
        // edits. beforeClosed then refreshes the parent.
        this.getView().returnDataToParent(params);
        this.getModel().setDataChanged(false);
        this.getView().close();
    }

    /**
     * Adds the current user's data rule for the attfile property of wtis_payattdatainfo under
     * wtte, with the same permission item id as preOpenForm. When the service returns null, no
     * filter is added.
     */
    private void addAuth(BeforeF7SelectEvent event) {
        QFilter dataRuleForBdProp = HRCSMServiceImpl.getInstance().getDataRuleForBdProp(RequestContext.get().getCurrUserId(), "wtte", "wtis_payattdatainfo", "attfile", "47150e89000000ac", new HashMap<>());
        if (null != dataRuleForBdProp) {
            event.getCustomQFilters().add(dataRuleForBdProp);
        }
    }
}
