/*
 * Drives the result dialog shown after attendance tasks are generated. The caller passes a JSON
 * custom parameter result carrying counts, a comma-separated numberList of task numbers, a taskid
 * and an attgenerateruleId. afterCreateNewData fills the count labels, writes up to MAX_TASK_NUM
 * numbers into the fields task1 to task10, hides unused rows, and puts numberList, taskid and
 * attgenerateruleId in the page cache. click reads the task fields to open a task bill or the data
 * view, and afterDoOperation reads the cache on exportlist to build an embedded detail list, run
 * its export and close it, so the cache must be filled before exportlist runs.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtis.business.web.attdataintegrate.SeeAttDataHelper;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;

public final class ProcessResultPlugin extends HRDynamicFormBasePlugin {

    /**
     * 数据详情
     */
    private static final String SEEDETAIL = "seedetail";
    /**
     * 任务编码
     */
    private static final String TASK = "task";
    /**
     * The same key names the task-number list in the result JSON and in the page cache.
     */
    private static final String NUMBERLIST = "numberList";
    /**
     * 放生成项目表的flex容器
     */
    private static final String LISTFLEXPANELAP = "listflexpanelap";
    /**
     * 最大任务数量，界面上展示的个数
     */
    private static final int MAX_TASK_NUM = 10;

    @Override
    public void registerListener(EventObject eventObject){
        super.registerListener(eventObject);
        // Buttons seedetail1 to seedetail10 pair with fields task1 to task10 by numeric suffix;
        // absent buttons are skipped, while btnok gets its listener without a null check.
        for (int i = 1; i <= MAX_TASK_NUM; i++) {
            Button detail = getControl(SEEDETAIL + i);
            if (detail != null) {
                detail.addClickListener(this);
            }
        }

        Button btnok = getControl("btnok");
        btnok.addClickListener(this);
        this.addClickListeners("showdetail");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // showdetail opens wtis_seeattcreatedata on its execute tab in a new main tab from the
        // parent view with the whole numberList, then sends the action to the parent and closes
        // this dialog; without a parent view it only closes.
        if (HRStringUtils.equals("showdetail", key)) {
            final Map<String, Object> paramHashMap = new HashMap<>(16);
            paramHashMap.put("whichTab", "executetab");
            JSONObject result = (JSONObject) this.getView().getFormShowParameter().getCustomParam("result");
            paramHashMap.put("number", result.getString("numberList"));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("wtis_seeattcreatedata");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParams(paramHashMap);
            if (this.getView().getParentView() != null) {
                this.getView().getParentView().showForm(showParameter);
                this.getView().sendFormAction(this.getView().getParentView());
            }
            this.getView().close();
        }
        // The suffix after seedetail picks the task field, so seedetail3 reads task3; an empty
        // field means that row holds no task and the click is ignored.
        if(key.startsWith(SEEDETAIL)){
            int seq = Integer.parseInt(key.substring(SEEDETAIL.length()));
            String number = (String) this.getModel().getValue(TASK + seq);
            if (HRStringUtils.isEmpty(number)) {
                return;
            }
            // The task number is matched against the version field of wtis_payatttask; if no
            // record is found, an error asks the user to refresh.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtis_payatttask");
            QFilter versionFilter = new QFilter("version", "=", number);
            String selectProperties = "id,number,creator,integrationrule,attperiodentry,org,version,genstatus";
            DynamicObject attDataGenerate = helper.queryOne(selectProperties, versionFilter);

            if (attDataGenerate == null) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AttDataGenerateList_7", "wtc-wtis-fromplugin"));
                return;
            }
            Map<String, Object> paramHashMap = new HashMap<>(16);
            // The queried record is serialized to Base64 and passed, with the tab to open, as
            // custom parameters of a view-only wtis_payatttask bill in a new main tab.
            String cacheString = SerializationUtils.serializeToBase64(attDataGenerate);
            paramHashMap.put("attDataGenerate", cacheString);
            paramHashMap.put("whichTab", "executetab");
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("wtis_payatttask");
            showParameter.setBillStatus(BillOperationStatus.VIEW);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCaption(IntegrationKDString.seeCreateDate(number));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParams(paramHashMap);
            this.getView().showForm(showParameter);
        }
        // btnok refreshes the parent only when it is a list view, and then pushes that refresh to
        // the client.
        if(key.startsWith("btnok")){
            if (this.getView().getParentView() instanceof IListView) {
                ((IListView)this.getView().getParentView()).refresh();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * @see kd.bos.form.IFormPlugin#afterCreateNewData(EventObject)
     */
    @Override
    public void afterCreateNewData(EventObject eventObject){
        super.afterCreateNewData(eventObject);

        // With no result parameter the labels keep their design text and count stays 0, so every
        // task row from 1 to 10 is hidden below.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        JSONObject result = (JSONObject) showParameter.getCustomParam("result");
        int count = 0;
        if(result != null){
            // getInteger is unboxed into int here, so numberCount and the three counts below must
            // be present in result.
            count = result.getInteger("numberCount");
            String countText = IntegrationKDString.generateAttTask() + count;
            Label numberCount = getControl("allnum");
            numberCount.setText(countText);

            int successCount = result.getInteger("successCount");
            Label successCountLabel = getControl("oknum");
            successCountLabel.setText(String.valueOf(successCount));

            int failCount = result.getInteger("failCount");
            Label failCountLabel = getControl("failnum");
            failCountLabel.setText(String.valueOf(failCount));

            int nCount = result.getInteger("nCount");
            Label nCountLabel = getControl("nnum");
            nCountLabel.setText(String.valueOf(nCount));

            // 汇总并推送失败时展示推送失败原因
            Label pushFailReasonLabel = getControl("pushfailreason");
            if (pushFailReasonLabel != null) {
                pushFailReasonLabel.setText(result.getString("pushFailReason"));
            }

            // When the success, fail and nCount figures are all zero, the exportexcel control is
            // hidden.
            int sum = successCount + failCount + nCount;
            if (sum == 0)
                this.getView().setVisible(Boolean.FALSE, new String[]{"exportexcel"});

            String numberList = (String) result.get(NUMBERLIST);

            // Task numbers fill rows in order: for "T1,T2" row 1 gets T1 and row 2 gets T2, each
            // with a numbered caption, while a single number uses the unnumbered caption. The
            // three cache entries written here are the ones afterDoOperation reads for export.
            if (HRStringUtils.isNotEmpty(numberList)) {
                this.getView().getPageCache().put(NUMBERLIST, numberList);
                this.getView().getPageCache().put("taskid", result.getString("taskid"));
                this.getView().getPageCache().put("attgenerateruleId", result.getString("attgenerateruleId"));
                
                String[] numberArr = numberList.split(",");
                for (int i = 0; i < numberArr.length && i < MAX_TASK_NUM; i++){
                    String number = numberArr[i];
                    int seq = i + 1;
                    Label taskName = getControl("taskname"+ seq);
                    if(numberArr.length == 1){
                        taskName.setText(IntegrationKDString.taskName() + number);
                    }else {
                        taskName.setText(IntegrationKDString.taskName(seq) + number);
                    }
                    this.getModel().setValue(TASK + seq, number);
                    this.getView().updateView(TASK + seq);
                }
            } else {
                // Without task numbers, the whole detail panel and the export control are hidden.
                this.getView().setVisible(Boolean.FALSE, new String[]{"detailflexpanelap", "exportexcel"});
            }
        }

        // 隐藏多余的数据行,默认情况下，可以显示10条数据
        for (int index = count + 1; index <= MAX_TASK_NUM ; index++) {
            // Rows after numberCount are hidden; with count 3, panels 4 to 10 are hidden. The
            // limit comes from numberCount, not from how many numbers numberList holds.
            this.getView().setVisible(Boolean.FALSE, new String[]{"detailflexpanelap" + index});
        }


    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate source = (FormOperate)afterDoOperationEventArgs.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals("exportlist", operateKey)){
            // Export needs taskid, attgenerateruleId and numberList cached by afterCreateNewData;
            // the first number in numberList is passed on as the list's task number.
            Long taskId = Long.valueOf(this.getView().getPageCache().get("taskid"));
            Long ruleId = Long.valueOf(this.getView().getPageCache().get("attgenerateruleId"));
            String numberList = this.getView().getPageCache().get(NUMBERLIST);
            String version = numberList.split(",")[0];
            if(taskId == null || taskId == 0L){
                return;
            }
            // 顺序从0开始
            int index = 0;

            SeeAttDataHelper instance = SeeAttDataHelper.getInstance();
            // Export rows are limited to this task id and to the HR permission filter from the
            // helper.
            QFilter numFilter = new QFilter("taskid", "=", taskId);
            numFilter.and(instance.attHRAuth());
            DynamicObject[] exportData = instance.getExportData(new QFilter[]{numFilter});
            // Rows are grouped by taskid; the query already fixes taskid, so only the group for
            // taskId is passed on.
            Map<Long, List<DynamicObject>> map = Maps.newHashMapWithExpectedSize(exportData.length);
            for(DynamicObject dy : exportData){
                Long maintaskId = dy.getLong("taskid");
                List<DynamicObject> list = map.get(maintaskId);
                if(list == null){
                    list = Lists.newArrayListWithExpectedSize(16);
                }
                list.add(dy);
                map.put(maintaskId, list);
            }
            export(version, index, map.get(taskId), ruleId, taskId);
            index++;

        }
    }

    /**
     * 导出
     */
    private void export(String version, int index, List<DynamicObject> exportList, Long ruleId, Long taskId) {
        // Nothing is built when the task has no rows to export.
        if(exportList == null || exportList.isEmpty())
            return;
        // 导出数据ids
        List<Long> collect = exportList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // A new flex panel keyed listflexpanelap plus index is inserted into listflexpanelap at
        // position index, and the detail list is opened inside it.
        Container flexPanel = getView().getControl(LISTFLEXPANELAP);
        // flex容器
        FlexPanelAp childFlex = new FlexPanelAp();
        // flextPanelAp的key标识
        String keyIdentification = LISTFLEXPANELAP + index;
        childFlex.setKey(keyIdentification);
        flexPanel.insertControls(index, Collections.singletonList(childFlex.createControl()));
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey(keyIdentification);
        listShowParameter.setCustomParam("tasknumber", version);
        listShowParameter.setCustomParam("ruleId", ruleId);
        listShowParameter.setCustomParam("taskid", taskId);
        listShowParameter.setCustomParam("showtype", "");
        // The ids of the rows to export go to the list both as detailIds and, below, as
        // exportidlist in its page cache.
        listShowParameter.setCustomParam("detailIds", collect);
        listShowParameter.setShowTitle(false);
        listShowParameter.setBillFormId("wtis_payatttaskdetail");
        listShowParameter.setFormId("wtbs_rimlesslist");
        getView().showForm(listShowParameter);
        getView().updateView(keyIdentification);
        // After showForm, the embedded list view is fetched by page id. All its rows are selected,
        // exportlist_expt is invoked, the action is sent to the client and the list is closed, so
        // the list exists only to run the export.
        IListView tabView = (IListView)getView().getView(listShowParameter.getPageId());
        tabView.getPageCache().put("exportidlist", JSON.toJSONString(collect));
        BillList billListAp = tabView.getControl("billlistap");
        billListAp.selectAllRows();
        tabView.invokeOperation("exportlist_expt");
        getView().sendFormAction(tabView);
        tabView.close();
    }
}
