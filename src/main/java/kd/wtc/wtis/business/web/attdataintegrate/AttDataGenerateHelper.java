/*
 * Static helpers for the attendance data generation task: a permission check for the current user,
 * opening a board form in a new main tab, deleting a task's generated details together with their
 * data rows, and setting the status of tasks found by number. rollBackDataByNumber narrows the
 * work to one task id and hands it to removeDetails. removeDetails deletes the data rows in
 * wtis_payattdatainfo, linked through taskdetail, before it deletes the detail rows.
 */
package kd.wtc.wtis.business.web.attdataintegrate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.auth.WTCPermPolicy;

/**
 * 考勤数据生成任务：权限、看板打开、数据回滚与状态更新
 */
public final class AttDataGenerateHelper {

    /**
     * The class holds only static methods and is never instantiated.
     */
    private AttDataGenerateHelper() {
    }

    /**
     * 当前用户对该实体是否有操作权限（未被禁止即有权）。
     */
    public static boolean hasOpPerm(String entityNumber, String permItemId, Object orgId, String appId) {
        // The result is the negation of WTCPermPolicy.isDenied for the current user id and the
        // entity number.
        return !WTCPermPolicy.isDenied(UserServiceHelper.getCurrentUserId(), entityNumber);
    }

    /**
     * 以新页签打开看板，参数作为自定义参数传入。
     */
    public static void showDetailPage(Map<String, Object> params, String formId, IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParams(params);
        view.showForm(showParameter);
    }

    /**
     * 删除任务已生成的明细及明细数据。
     */
    public static void rollBackDataByNumber(Long bizTaskId) {
        removeDetails(new QFilter("taskid", "=", bizTaskId));
    }

    /**
     * 删除符合条件的任务明细及其明细数据。
     */
    public static void removeDetails(QFilter detailFilter) {
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        List<Long> detailIds = new ArrayList<>();
        // Only the id column is loaded because the two deletes below need nothing else.
        for (DynamicObject detail : detailHelper.query("id", new QFilter[]{detailFilter})) {
            detailIds.add(detail.getLong("id"));
        }
        // When no detail matches, nothing is deleted and no "in" filter with an empty list is
        // built.
        if (detailIds.isEmpty()) {
            return;
        }
        // Data rows go first, so no data row is left pointing at a detail that is already gone.
        new HRBaseServiceHelper("wtis_payattdatainfo").deleteByFilter(new QFilter[]{new QFilter("taskdetail", "in", detailIds)});
        detailHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", detailIds)});
    }

    /**
     * 按任务编号更新任务状态（终止时置为终止中）。
     */
    public static void updateAttDataStatus(List<String> numbers, String status) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("wtis_payatttask");
        // Numbers that match no task are skipped without error, and all matched tasks get the same
        // status and are saved in one call.
        DynamicObject[] tasks = taskHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", numbers)});
        for (DynamicObject task : tasks) {
            task.set("taskstatus", status);
        }
        taskHelper.save(tasks);
    }
}
