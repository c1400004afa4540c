/*
 * Runs an attendance data generation task in shards, one shard entry per person's latest
 * attendance file. initTask fills the new task's header. getShardIds fixes the task id and
 * collects the latest file id per person in scope. runShard replaces those persons' old details,
 * records each file as in progress, then either generates data rows from attendance results or
 * stores the reason it was refused. Every shard's details end up finished.
 */
package kd.wtc.wtis.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.task.base.WTCTaskWorker;
import kd.wtc.wtbs.business.task.common.WTCTaskDetailStatus;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataAddHelper;
import kd.wtc.wtis.business.web.attdataintegrate.AttDataGenerateHelper;
import kd.wtc.wtis.business.web.schedule.AttJobTaskHelper;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;
import kd.wtc.wtis.enums.AttFileBaseStatusEnum;
import kd.wtc.wtis.enums.IntegrStatusEnum;

/**
 * 考勤数据生成任务的分片执行：每个人员（最新的考勤档案）一条明细，成功的档案按规则的考勤项目生成明细数据。
 */
public class AttDataGenerateTaskWorker implements WTCTaskWorker {
    private static final String PROJECT = "wtc-wtis-business";

    @Override
    public void initTask(DynamicObject task, Map<String, Object> params) {
        Object version = params.get("version");
        // The task number and version are the same value: the given version, or a generated one
        // when none is passed.
        String number = version == null ? AttJobTaskHelper.getTaskVersion() : version.toString();
        Date now = new Date();
        task.set("number", number);
        task.set("version", number);
        task.set("creator", UserServiceHelper.getCurrentUserId());
        task.set("org", params.get("orgid"));
        task.set("integrationrule", params.get("attgenerateruleId"));
        task.set("attperiodentry", params.get("attperiodId"));
        // Business status "A" marks a task that is new and not yet generated.
        task.set(AttDataIntegrateConstants.INTEGRATEBUSSTATUS, "A");
        task.set(AttDataIntegrateConstants.GENSTATUS, AttDataIntegrateConstants.NOTEXECUTE);
        task.set("createtime", now);
        task.set("modifytime", now);
    }

    @Override
    public List<Long> getShardIds(DynamicObject task, Map<String, Object> params) {
        // A zero taskid is set to the task's own primary key and saved once, so later shard
        // details can reference it.
        if (task.getLong("taskid") == 0L) {
            task.set("taskid", task.getPkValue());
            new HRBaseServiceHelper("wtis_payatttask").saveOne(task);
        }
        Map<String, Object> scope = new HashMap<>(params);
        // The scope takes the period and rule from the saved task, not from the incoming
        // parameters.
        scope.put("attperiodId", task.getLong("attperiodentry_id"));
        scope.put("attgenerateruleId", task.getLong("integrationrule_id"));
        // 每个人员只取最新的考勤档案
        Map<Long, Long> fileByBoId = new LinkedHashMap<>(16);
        for (DynamicObject file : AttDataAddHelper.getAttDataAddFiles(scope,
                AttDataAddHelper.toLongs(params.get("personentity")), new ArrayList<>())) {
            // Keeps the largest file id per person as the latest. For example, person 7 with files
            // 101 and 105 keeps 105. Insertion order follows each person's first appearance.
            fileByBoId.merge(file.getLong("boid"), file.getLong("id"), Math::max);
        }
        return new ArrayList<>(fileByBoId.values());
    }

    @Override
    public List<Long> runShard(DynamicObject task, long subTaskId, List<Long> fileIds, Map<String, Object> params) {
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("wtis_payatttaskdetail");
        long taskId = task.getLong("id");
        DynamicObject[] files = new HRBaseServiceHelper("wtp_attfile").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", fileIds)});
        List<Long> boIds = new ArrayList<>();
        for (DynamicObject file : files) {
            boIds.add(file.getLong("boid"));
        }
        // 重新生成：先删除这些人员在本任务中的旧明细与明细数据
        AttDataGenerateHelper.removeDetails(new QFilter("taskid", "=", taskId).and(new QFilter("attfileboid", "in", boIds)));
        // 先以“核算中”记下每个档案，分片异常时由回调置为失败
        DynamicObject[] details = new DynamicObject[files.length];
        for (int i = 0; i < files.length; i++) {
            details[i] = detailHelper.generateEmptyDynamicObject();
            details[i].set("taskid", taskId);
            details[i].set("subtaskid", subTaskId);
            details[i].set("attfileboid", files[i].getLong("boid"));
            details[i].set("taskdetailstate", WTCTaskDetailStatus.ACCOUNTING.code);
            details[i].set("id", detailHelper.saveOne(details[i]));
        }
        List<Long> itemIds = new ArrayList<>();
        // Item ids come from the rule's entry rows. An empty entry gives an empty "in" list, so no
        // results are selected.
        for (DynamicObject row : task.getDynamicObject("integrationrule").getDynamicObjectCollection("entryentity")) {
            itemIds.add(row.getLong("attitemld_id"));
        }
        List<Long> succeeded = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // A refused file gets generstatus "0" and exinfo but no data rows, and is left out of
            // the returned ids.
            String error = checkFile(files[i]);
            if (error == null) {
                generateData(task, itemIds, files[i], details[i].getLong("id"));
                details[i].set("generstatus", AttDataIntegrateConstants.GENSTATU_ONE);
                details[i].set("integrstatus", IntegrStatusEnum.NON.getCode());
                // Returns file ids, not detail ids, of the files that generated.
                succeeded.add(files[i].getLong("id"));
            } else {
                details[i].set("generstatus", "0");
                details[i].set("exinfo", error);
            }
            // Every detail reaches FINISHED whether generation worked or not, and all are saved
            // together.
            details[i].set("taskdetailstate", WTCTaskDetailStatus.FINISHED.code);
        }
        detailHelper.save(details);
        return succeeded;
    }

    // 失败原因；可以生成时为 null
    private String checkFile(DynamicObject file) {
        // The attendance status is checked first, so a file that fails both checks reports only
        // this message.
        if (!AttStatusEnum.ATT_NORMAL.getCode().equals(file.getString("atttag.attendstatus"))) {
            return ResManager.loadKDString("考勤档案不是正常考勤状态。", "AttDataGenerateTaskWorker_0", PROJECT);
        }
        if (!AttFileBaseStatusEnum.NORMAL.getCode().equals(file.getString("usablestatus"))) {
            return ResManager.loadKDString("考勤档案不可用。", "AttDataGenerateTaskWorker_1", PROJECT);
        }
        return null;
    }

    // 按规则的考勤项目，取该档案在期间内的考勤结果写入明细数据
    private void generateData(DynamicObject task, List<Long> itemIds, DynamicObject file, long detailId) {
        DynamicObject rule = task.getDynamicObject("integrationrule");
        DynamicObject period = task.getDynamicObject("attperiodentry");
        // Results are limited to this file, the rule's items and the task's period.
        QFilter filter = new QFilter("attfile", "=", file.getLong("id"))
                .and(new QFilter("attitem", "in", itemIds))
                .and(new QFilter("attperiodentry", "=", period.getLong("id")));
        HRBaseServiceHelper dataHelper = new HRBaseServiceHelper("wtis_payattdatainfo");
        List<DynamicObject> rows = new ArrayList<>();
        // One data row per matching result record, holding the result's value and date together
        // with the period's bounds.
        for (DynamicObject result : new HRBaseServiceHelper("wtc_attresult").loadDynamicObjectArray(new QFilter[]{filter})) {
            DynamicObject row = dataHelper.generateEmptyDynamicObject();
            row.set("taskdetail", detailId);
            row.set("attfilebase", file.getLong("boid"));
            row.set("attfile", file.getLong("id"));
            row.set("attitem", result.getLong("attitem_id"));
            row.set("attperiodentry", period.getLong("id"));
            row.set("owndate", result.getDate("owndate"));
            row.set("value", result.getBigDecimal("value"));
            row.set("generstatus", AttDataIntegrateConstants.GENSTATU_ONE);
            row.set("integrstatus", IntegrStatusEnum.NON.getCode());
            row.set("datasource", rule.getString("datasource"));
            row.set("perperiodbegindate", period.getDate("begindate"));
            row.set("perperiodenddate", period.getDate("enddate"));
            row.set("isprimary", true);
            rows.add(row);
        }
        dataHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
