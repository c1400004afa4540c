// Stand-in of the attendance task framework's repository: a category's settings and its task/sub-task rows.
package kd.wtc.wtbs.business.task.repository.std;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Tables;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskEntity;
import kd.wtc.wtbs.business.task.common.WTCSubTaskEntity;

public class WTCCalTaskRepository {

    private final String category;
    private final JSONObject settings;
    // task id -> start of its current run (epoch ms)
    private final Map<Long, Long> starts = new ConcurrentHashMap<>();

    // Reads the category's settings from the class path: task/<category>.json.
    public WTCCalTaskRepository(String category) {
        this.category = category;
        InputStream in = WTCCalTaskRepository.class.getClassLoader().getResourceAsStream("task/" + category + ".json");
        if (in == null) {
            throw new KDBizException("No task settings for category " + category);
        }
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            this.settings = JSON.parseObject(scanner.useDelimiter("\\A").next());
        }
    }

    public String getCategory() {
        return category;
    }

    public String getSetting(String key) {
        return settings.getString(key);
    }

    public int getShardSize() {
        return Math.max(1, settings.getIntValue("shardSize"));
    }

    public String getTaskEntity() {
        return settings.getString("taskEntity");
    }

    public String getSubTaskEntity() {
        return settings.getString("subTaskEntity");
    }

    // Field of the task row holding a count: key total, success, fail, notRun, timeCost or status.
    public String countField(String key) {
        return settings.getJSONObject("countFields").getString(key);
    }

    public DynamicObject loadTaskRow(long taskId) {
        return Tables.load(getTaskEntity(), taskId);
    }

    public void markStart(long taskId) {
        starts.put(taskId, System.currentTimeMillis());
    }

    public void markEnd(long taskId) {
        starts.remove(taskId);
    }

    // The task with its stored counts; the fields argument is not used (whole rows are read).
    public WTCCalTaskEntity loadTaskByTaskId(long taskId, String fields) {
        DynamicObject row = loadTaskRow(taskId);
        if (row == null) {
            return null;
        }
        WTCCalTaskEntity task = new WTCCalTaskEntity();
        task.setId(taskId);
        task.setCategory(category);
        task.setTotal(row.getInt(countField("total")));
        task.setSuccess(row.getInt(countField("success")));
        task.setFail(row.getInt(countField("fail")));
        task.setNotRun(row.getInt(countField("notRun")));
        task.setTimeCost(row.getLong(countField("timeCost")));
        Long start = starts.get(taskId);
        task.setStartTime(start == null ? 0L : start);
        return task;
    }

    // Writes total, success, fail, notRun and timeCost onto the task row.
    public void updateTask(WTCCalTaskEntity task) {
        DynamicObject row = loadTaskRow(task.getId());
        row.set(countField("total"), task.getTotal());
        row.set(countField("success"), task.getSuccess());
        row.set(countField("fail"), task.getFail());
        row.set(countField("notRun"), task.getNotRun());
        row.set(countField("timeCost"), task.getTimeCost());
        Tables.save(row);
    }

    // The fields argument is not used (whole rows are read).
    public List<WTCSubTaskEntity> batchLoadSubTaskByTaskId(long taskId, String fields) {
        List<WTCSubTaskEntity> result = new ArrayList<>();
        QFilter[] filters = {new QFilter("taskid", "=", taskId)};
        for (DynamicObject row : Tables.query(getSubTaskEntity(), filters, null)) {
            result.add(toEntity(row));
        }
        return result;
    }

    public WTCSubTaskEntity loadSubTask(long subTaskId) {
        DynamicObject row = Tables.load(getSubTaskEntity(), subTaskId);
        return row == null ? null : toEntity(row);
    }

    // Saves the sub-task (a new row when its id is 0) and returns its id.
    public long saveSubTask(WTCSubTaskEntity sub) {
        DynamicObject row = sub.getId() == 0L ? Tables.newRow(getSubTaskEntity()) : Tables.load(getSubTaskEntity(), sub.getId());
        row.set("taskid", sub.getTaskId());
        row.set("status", sub.getStatus());
        row.set("fileids", join(sub.getFileIds()));
        row.set("successids", join(sub.getSuccessIds()));
        row.set("failids", join(sub.getFailIds()));
        long id = (Long) Tables.save(row);
        sub.setId(id);
        return id;
    }

    private static WTCSubTaskEntity toEntity(DynamicObject row) {
        WTCSubTaskEntity sub = new WTCSubTaskEntity();
        sub.setId(row.getLong("id"));
        sub.setTaskId(row.getLong("taskid"));
        sub.setStatus(row.getString("status"));
        sub.setFileIds(split(row.getString("fileids")));
        sub.setSuccessIds(split(row.getString("successids")));
        sub.setFailIds(split(row.getString("failids")));
        return sub;
    }

    private static String join(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(sb.length() == 0 ? "" : ",").append(id);
        }
        return sb.toString();
    }

    private static List<Long> split(String text) {
        List<Long> ids = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.trim().isEmpty()) {
                    ids.add(Long.valueOf(part.trim()));
                }
            }
        }
        return ids;
    }
}
