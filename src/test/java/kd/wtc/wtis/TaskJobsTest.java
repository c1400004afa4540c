/*
 * Checks the generation tasks that sum attendance results into task, sub-task, detail and data
 * rows, and the list operations rerun, stop and del on them. start seeds ids with Example.seed and
 * opens the task list; quickSum opens the quick sum form the way the payroll settle page does, and
 * op selects rows, invokes an operation and returns only that operation's notifications.
 * WTCDistributeTaskHelper.holdTasks keeps shards waiting until runHeldTasks, so a test can inspect
 * a running task or act on it between shards. Results are compared as slash-joined strings: counts
 * gives run, succeeded, failed and not-run persons, and tables gives the row counts of the four
 * tables.
 */
package kd.wtc.wtis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Example;
import kd.bos.host.Host;
import kd.bos.host.Tables;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.auth.WTCPermPolicy;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;
import kd.wtc.wtis.fromplugin.web.integration.AttDataGenerateList;

class TaskJobsTest {

    private static final String DETAIL = "wtis_payatttaskdetail";
    private static final String DATA = "wtis_payattdatainfo";

    private Map<String, Long> ids;
    private IListView list;

    // The settle page's quick sum presets the only rule; confirm starts one task for the given files.
    @Test
    void quickSumStartsOneTaskForTheFiles() {
        start();
        // file1 generates and file3 fails, which the counts and the result page confirm.
        IFormView quick = quickSum(ids.get("org"), files("file1", "file3"));
        assertEquals(ids.get("rule").longValue(), quick.getModel().getDataEntity().getLong("integrationrule.id"));
        Host.invokeOperation(quick, "confirm");
        DynamicObject task = task();
        assertEquals(ids.get("rule").longValue(), task.getLong("integrationrule.id"));
        assertEquals(ids.get("period").longValue(), task.getLong("attperiodentry.id"));
        // 2/1/1/0 means two persons run, one succeeded, one failed and none left waiting.
        assertEquals("2/1/1/0", counts(task));
        // One task, one sub-task, a detail row per person, and two data rows for the one
        // successful person.
        assertEquals("1/1/2/2", tables());
        IFormView result = Host.lastShown(list);
        assertEquals("wtis_generateproresult", result.getFormShowParameter().getFormId());
        assertEquals("1", Host.labelText(result, "oknum"));
        assertEquals("1", Host.labelText(result, "failnum"));
    }

    // Rules: a rule is preset only when exactly one permitted enabled audited rule exists; return data
    // without org or with attfileid not a JSON array starts nothing.
    @Test
    void quickSumPresetAndBadReturnData() {
        start();
        // A second org with the audited rule R02; R03 in the seeded org is saved with status A.
        long org2 = Host.save("haos_adminorghrf7", map("number", "ORG02", "name", "分部")).getLong("id");
        Host.save("wtis_integrationrule", map("number", "R02", "status", "C", "enable", "1", "org", org2));
        Host.save("wtis_integrationrule", map("number", "R03", "status", "A", "enable", "1", "org", ids.get("org")));
        // With every org permitted, the seeded rule and R02 both qualify, so nothing is preset.
        assertNull(quickSum(ids.get("org"), files("file1")).getModel().getValue("integrationrule"));
        // Limiting the user to the seeded org leaves one qualifying rule.
        WTCPermPolicy.setOrgs(ids.get("user"), Collections.singleton(ids.get("org")));
        IFormView quick = quickSum(ids.get("org"), files("file1"));
        assertEquals(ids.get("rule").longValue(), quick.getModel().getDataEntity().getLong("integrationrule.id"));
        // A null org is refused.
        Host.invokeOperation(quickSum(null, files("file1")), "confirm");
        // attfileid given as a comma-joined string instead of a JSONArray is refused the same way.
        Host.invokeOperation(quickSum(ids.get("org"), ids.get("file1") + "," + ids.get("file2")), "confirm");
        String error = "error:" + IntegrationKDString.quickSumError();
        assertEquals(Arrays.asList(error, error), Host.notifications(list));
        assertEquals(0, Host.rows("wtis_payatttask").length);
    }

    // Running after boot and recounted after each shard; a shard that throws (its rule deleted
    // meanwhile) leaves its accounting detail rows failed; the end stores status, counts and the result map.
    @Test
    void taskLifeCycleWithAFailingShard() {
        start();
        // With file3 in normal attendance all three persons are run.
        normalFile3();
        // Held shards wait for runHeldTasks; at this point two persons have succeeded and one has
        // not run.
        WTCDistributeTaskHelper.holdTasks(true);
        Example.generate(list, ids);
        DynamicObject task = task();
        assertEquals(WTCTaskStatus.RUNNING.getCode(), task.getString("taskstatus"));
        assertEquals("3/2/0/1", counts(task));
        // Deleting the rule makes the held shard throw when it runs.
        Host.invokeOperation(Host.openBill("wtis_integrationrule", ids.get("rule"), OperationStatus.VIEW), "delete");
        WTCDistributeTaskHelper.runHeldTasks();
        task = task();
        assertEquals(WTCTaskStatus.ALL_FINISHED.getCode(), task.getString("taskstatus"));
        // The remaining person moves from not run to failed.
        assertEquals("3/2/1/0", counts(task));
        assertEquals("C", task.getString("genstatus"));
        assertEquals("A", task.getString("integratestatus"));
        assertEquals(2, task.getInt("allinexnum"));
        DynamicObject[] failed = Host.query(DETAIL, new QFilter("generstatus", "=", "0"));
        assertEquals(1, failed.length);
        assertEquals(ids.get("base3").longValue(), failed[0].getLong("attfileboid.id"));
        // Two sub-tasks, three detail rows and four data rows: two items for each of the two
        // persons who succeeded.
        assertEquals("1/2/3/4", tables());
        JSONObject result = (JSONObject) Host.lastShown(list).getFormShowParameter().getCustomParam("result");
        assertEquals(Arrays.asList(2, 1, 0), Arrays.asList(result.getIntValue("successCount"),
            result.getIntValue("failCount"), result.getIntValue("nCount")));
        assertEquals(task.getString("version"), result.getString("numberList"));
        assertEquals(task.getLong("id"), result.getLongValue("taskid"));
        assertEquals(ids.get("rule").longValue(), result.getLongValue("attgenerateruleId"));
    }

    // A run whose every shard throws (quick sum confirmed without a rule) ends all-error without rows.
    @Test
    void allErrorRunLosesItsRows() {
        start();
        // A second qualifying rule in the same org leaves the form with no rule preset, and
        // confirm still starts a task.
        Host.save("wtis_integrationrule", map("number", "R02", "status", "C", "enable", "1", "org", ids.get("org")));
        Host.invokeOperation(quickSum(ids.get("org"), files("file1", "file2")), "confirm");
        DynamicObject task = task();
        assertEquals(WTCTaskStatus.ALL_ERROR.getCode(), task.getString("taskstatus"));
        assertEquals("D", task.getString("genstatus"));
        // The task and its sub-task remain, but no detail or data rows survive.
        assertEquals("1/1/0/0", tables());
        JSONObject result = (JSONObject) Host.lastShown(list).getFormShowParameter().getCustomParam("result");
        assertEquals(2, result.getIntValue("failCount"));
    }

    // Rerun regenerates the failed person and updates the counts; a task all successful is refused.
    @Test
    void rerunRegeneratesTheFailedPersons() {
        start();
        Example.generate(list, ids);
        long id = task().getLong("id");
        // file3 is now in normal attendance, so the rerun can succeed for the failed person.
        normalFile3();
        // A successful rerun posts no notifications.
        assertEquals(Collections.emptyList(), op("rerun", id));
        assertEquals("3/3/0/0", counts(task()));
        assertEquals("B", task().getString("genstatus"));
        // The rerun adds a third sub-task; the six data rows are two items for each of three
        // persons.
        assertEquals("1/3/3/6", tables());
        assertEquals(0, Host.query(DETAIL, new QFilter("generstatus", "!=", "1")).length);
        assertEquals("3", Host.labelText(Host.lastShown(list), "oknum"));
        // Once every person has succeeded, the rerun is refused with reCalculationError.
        assertEquals(Collections.singletonList("error:" + IntegrationKDString.reCalculationError()), op("rerun", id));
    }

    // A person with two attendance files is generated once, from the newest file, and counted once;
    // a rerun after a failed person's file was replaced counts that person once.
    @Test
    void onePersonOneGenerationPerTask() {
        start();
        // base1 now has two files, and the newer one carries the value 77.
        long newer = newerFile("base1", new BigDecimal(77));
        Example.generate(list, ids);
        // base1 is counted once; base3 still fails as seeded.
        assertEquals("3/2/1/0", counts(task()));
        // Three detail rows although four files exist.
        assertEquals(3, Host.rows(DETAIL).length);
        for (DynamicObject row : Host.query(DATA, new QFilter("attfilebase", "=", ids.get("base1")))) {
            assertEquals(newer, row.getLong("attfile.id"));
            assertEquals(77, row.getBigDecimal("value").intValue());
        }
        // A newer base3 file in normal attendance takes over from the failed one.
        newerFile("base3", BigDecimal.ONE);
        assertEquals(Collections.emptyList(), op("rerun", task().getLong("id")));
        assertEquals("3/3/0/0", counts(task()));
        assertEquals(0, Host.query(DETAIL, new QFilter("generstatus", "!=", "1")).length);
        // The rerun still leaves three detail rows, not a fourth.
        assertEquals(3, Host.rows(DETAIL).length);
    }

    // The user's running task is terminated and its generated rows rolled back; stopping it again fails.
    @Test
    void stopTerminatesARunningTask() {
        start();
        WTCDistributeTaskHelper.holdTasks(true);
        Example.generate(list, ids);
        long id = task().getLong("id");
        // Even with shards held, two detail rows and four data rows already exist.
        assertEquals("1/2/2/4", tables());
        assertEquals(Collections.singletonList("message:任务正在终止，请稍候。"), op("stop", id));
        assertEquals(WTCTaskStatus.TERMINATED.getCode(), task().getString("taskstatus"));
        // Termination deletes the detail and data rows but keeps both sub-tasks.
        assertEquals("1/2/0/0", tables());
        assertEquals(Collections.singletonList("error:只能终止状态为运行中的任务。"), op("stop", id));
    }

    // No removes nothing; Yes removes the task with its sub-tasks, detail and data rows, not another task's.
    @Test
    void deleteRemovesTheTaskAndItsRows() {
        start();
        Example.generate(list, ids);
        Example.generate(list, ids);
        // Both tasks are generated alike; gone is the first row and kept the second.
        long gone = Host.rows("wtis_payatttask")[0].getLong("id");
        long kept = Host.rows("wtis_payatttask")[1].getLong("id");
        // Each task has two sub-tasks, three detail rows and four data rows.
        assertEquals("2/4/6/8", tables());
        op("del", gone);
        Host.answerConfirm(list, MessageBoxResult.No);
        assertEquals("2/4/6/8", tables());
        // the database refuses the detail delete: the earlier deletes are rolled back, an error instead of success
        Tables.REFUSE_DELETE.add("wtis_payatttaskdetail");
        op("del", gone);
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("2/4/6/8", tables());
        // op cleared the notifications before del, so the outcome after the confirm answer is the
        // second message.
        assertEquals("error:删除失败。", Host.notifications(list).get(1));
        Tables.REFUSE_DELETE.clear();
        op("del", gone);
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("success:删除成功。", Host.notifications(list).get(1));
        assertEquals("1/2/3/4", tables());
        // The kept task still has its four data rows.
        assertEquals(4, Host.query(DATA, new QFilter("taskdetail.taskid", "=", kept)).length);
        assertEquals(0, Host.query("wtis_payattsubtask", new QFilter("taskid", "=", gone)).length);
        // The list now shows only the remaining task.
        assertEquals(1, Host.listRows(list).length);
    }

    // Mistakes: several rows, another user's task, no permission, nothing to rerun, pushed or running.
    @Test
    void taskOperationsRefuseMistakes() {
        start();
        Example.generate(list, ids);
        // An empty file array starts a task with nothing to generate.
        Host.invokeOperation(quickSum(ids.get("org"), new JSONArray()), "confirm");
        long done = Host.rows("wtis_payatttask")[0].getLong("id");
        long empty = Host.rows("wtis_payatttask")[1].getLong("id");
        assertEquals(Collections.singletonList("tip:重算只允许选择单条数据。"), op("rerun", done, empty));
        assertEquals(Collections.singletonList("tip:终止只允许选择单条数据。"), op("stop", done, empty));
        assertEquals(Collections.singletonList("tip:只允许选择单条数据删除。"), op("del", done, empty));
        // The empty task cannot be rerun.
        assertEquals(Collections.singletonList("error:任务执行异常，请重新生成汇总数据。"), op("rerun", empty));
        // Denying the generation board permission makes rerun fail with a data permission error.
        WTCPermPolicy.deny(ids.get("user"), "wtis_seeattcreatedata");
        assertEquals(Collections.singletonList("error:无“recalculation”操作的数据权限。"), op("rerun", done));
        // Signing in as a new user makes both tasks someone else's.
        Host.signIn(Host.save("bos_user", map("number", "U02", "name", "李四")).getLong("id"));
        assertEquals(Collections.singletonList("error:只能重新生成自己创建的推送数据生成任务。"), op("rerun", done));
        assertEquals(Collections.singletonList("error:" + IntegrationKDString.stopMySelfTask()), op("stop", done));
        assertEquals(Collections.singletonList("error:" + IntegrationKDString.delMySelfTask()), op("del", done));
        Host.signIn(ids.get("user"));
        // Marking the task pushed with successes makes its data count as used, so delete is
        // refused.
        DynamicObject pushed = Host.query("wtis_payatttask", new QFilter("id", "=", done))[0];
        pushed.set("integratestatus", "C");
        pushed.set("insuccessnum", 2);
        Host.save(pushed);
        assertEquals(Collections.singletonList("tip:考勤数据使用中或已被使用，无法删除。"), op("del", done));
        // Holding shards leaves the third task running, which delete refuses.
        WTCDistributeTaskHelper.holdTasks(true);
        Example.generate(list, ids);
        long running = Host.rows("wtis_payatttask")[2].getLong("id");
        assertEquals(Collections.singletonList("tip:终止中或运行中数据不可删除。"), op("del", running));
        WTCDistributeTaskHelper.runHeldTasks();
        // Three tasks; the empty one adds no sub-task, detail or data rows.
        assertEquals("3/4/6/8", tables());
    }

    private void start() {
        ids = Example.seed();
        list = Host.openList("wtis_payatttask");
    }

    // Opened as the payroll settle page opens it: a child of the task list, closing back to its plug-in.
    private IFormView quickSum(Object org, Object attFileIds) {
        // Org and attfileid are passed as given, so a test can send a null org or a value that is
        // not a JSONArray.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wtis_quicksum");
        p.setCustomParam("period", ids.get("period"));
        p.setCustomParam("org", org);
        p.setCustomParam("attfileid", attFileIds);
        p.setCustomParam("sourceFormId", "wtte_settle");
        // Closing the form calls back the list's AttDataGenerateList plug-in with action
        // wtis_quicksum, which opens the result page on the list.
        return Host.openChild(list, p, new CloseCallBack(Host.plugin(list, AttDataGenerateList.class), "wtis_quicksum"));
    }

    private List<String> op(String key, Object... pks) {
        // Clearing first makes the result hold only this operation's messages; it is the list Host
        // returns, so a later confirm answer adds to it.
        Host.notifications(list).clear();
        Host.selectRows(list, pks);
        Host.invokeOperation(list, key);
        return Host.notifications(list);
    }

    private JSONArray files(String... names) {
        JSONArray array = new JSONArray();
        for (String name : names) {
            // A name missing from ids adds null.
            array.add(ids.get(name));
        }
        return array;
    }

    // The third file (seeded out of normal attendance) is put back in normal attendance.
    private void normalFile3() {
        // Throws ArrayIndexOutOfBoundsException if no file has that id.
        DynamicObject file = Host.query("wtp_attfile", new QFilter("id", "=", ids.get("file3")))[0];
        file.set("atttag", ids.get("normal"));
        Host.save(file);
    }

    // A newer attendance file of the same person under the org, with its attendance results.
    private long newerFile(String base, BigDecimal value) {
        // The file is created through GenerationJobsTest.file under the seeded org with the normal
        // tag; two results for item1 and item2 follow in the seeded period, each holding the given
        // value.
        long file = GenerationJobsTest.file(base + "B", ids.get(base), ids.get("normal"), ids.get("org"));
        for (String item : new String[]{"item1", "item2"}) {
            Host.save("wtc_attresult", map("attfile", file, "attitem", ids.get(item), "attperiodentry",
                ids.get("period"), "owndate", new Date(), "value", value));
        }
        return file;
    }

    private static DynamicObject task() {
        // The first row; tests that create several tasks read the others by index instead.
        return Host.rows("wtis_payatttask")[0];
    }

    private static String counts(DynamicObject task) {
        // For example "3/2/1/0" reads as three run, two succeeded, one failed and none not run.
        return task.getInt("runattperson") + "/" + task.getInt("succeedattperson") + "/"
            + task.getInt("failedattperson") + "/" + task.getInt("notrunattperson");
    }

    // Rows of tasks, sub-tasks, details and data.
    private static String tables() {
        return Host.rows("wtis_payatttask").length + "/" + Host.rows("wtis_payattsubtask").length + "/"
            + Host.rows(DETAIL).length + "/" + Host.rows(DATA).length;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Pairs alternate as key then value; an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
