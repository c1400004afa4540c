/*
 * Checks pushing generated attendance data to payroll and withdrawing it again, driving each form
 * through Host as a user would. start seeds the shared ids with Example.seed, optionally stores a
 * payroll_person row so that payroll refuses base2, and opens the task list that every other
 * helper works from, so each test calls it first. Navigation relies on Host.lastShown: quick opens
 * the quick sum and push form as a child of the task list, push answers the push-type dialog, and
 * pushList opens the push list. Outcomes are read back from labels, notifications and the stored
 * task, detail and payroll_attdata rows.
 */
package kd.wtc.wtis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.host.Example;
import kd.bos.host.Host;
import kd.bos.host.Tables;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.auth.WTCPermPolicy;
import kd.wtc.wtis.fromplugin.web.integration.AttDataGenerateList;

class PushJobsTest {
    private static final String TASK = "wtis_payatttask";
    /**
     * Names mapped to seeded ids, such as base1, file1, rule, period, org and user; null until
     * start runs.
     */
    private Map<String, Long> ids;
    /**
     * The task list opened by start; quick and pushList open their forms as its children.
     */
    private IListView list;

    // Seeds the data, lets payroll refuse base2 with the code (when given) and opens the task list.
    private void start(String refuseCode) {
        ids = Example.seed();
        if (refuseCode != null) {
            // In quickSumAndPush the code "2" given here is also the abnreason checked on base2's
            // data rows.
            Host.save("payroll_person", map("attfileboid", ids.get("base2"), "refusecode", refuseCode));
        }
        list = Host.openList(TASK);
    }

    // The payroll settle page opening the quick sum and push form and confirming it.
    private IFormView quick(boolean allSuccess, Long rule, String... files) {
        JSONArray fileIds = new JSONArray();
        for (String f : files) {
            // A name missing from ids adds null.
            fileIds.add(ids.get(f));
        }
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wtis_quicksumpush");
        p.setCustomParams(map("period", ids.get("period"), "org", ids.get("org"), "attfileid", fileIds));
        // The callback names the list's AttDataGenerateList plug-in with action wtis_quicksumpush,
        // so when this form closes the plug-in opens the result page on the list, where tests find
        // it through Host.lastShown(list).
        IFormView form = Host.openChild(list, p, new CloseCallBack(Host.plugin(list, AttDataGenerateList.class), "wtis_quicksumpush"));
        // Set before confirm; quickSumAndPushMistakes shows that true, together with a failed
        // person, gets the push refused.
        Host.setValue(form, "allsuccess", allSuccess);
        if (rule != null) {
            // With a null rule the form keeps whatever it preset, which is nothing when several
            // rules qualify.
            Host.setValue(form, "integrationrule", rule);
        }
        Host.invokeOperation(form, "confirm");
        return form;
    }

    // Selects the task on a list, pushes it and answers the push-type dialog.
    private static IFormView push(IListView from, String type, Object task) {
        Host.selectRows(from, task);
        Host.invokeOperation(from, "push");
        // The push operation must have opened the type dialog; the assertion stops the test if it
        // did not.
        IFormView dialog = Host.lastShown(from);
        assertEquals("wtis_pushconfirm", formId(dialog));
        Host.setValue(dialog, "pushtype", type);
        Host.invokeOperation(dialog, "ok");
        // On success this is the result page; when the push is refused the dialog stays the last
        // shown form, which pushMistakes checks with formId.
        return Host.lastShown(from);
    }

    private IListView pushList() {
        Host.invokeOperation(list, "tootherpage");
        return (IListView) Host.lastShown(list);
    }

    private DynamicObject task() {
        // The first task row; after the delete in pushMistakes it is the next generated task.
        return Host.rows(TASK)[0];
    }

    private DynamicObject detail(String base) {
        // First detail row of that person across all tasks; throws ArrayIndexOutOfBoundsException
        // when there is none.
        return Host.query("wtis_payatttaskdetail", new QFilter("attfileboid", "=", ids.get(base)))[0];
    }

    private static String formId(IFormView view) {
        return view.getFormShowParameter().getFormId();
    }

    private static String last(IFormView view) {
        List<String> notes = Host.notifications(view);
        // Null rather than an exception when the view has posted nothing.
        return notes.isEmpty() ? null : notes.get(notes.size() - 1);
    }

    private static String tab(IFormView board) {
        // Key of the tab the board's tabap control currently shows.
        return ((Tab) board.getControl("tabap")).getCurrentTab();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    // The task generates the two files and pushes at its end; the result page shows the push counts.
    @Test
    void quickSumAndPush() {
        // Code "2" makes payroll refuse base2, so one person is accepted and one refused.
        start("2");
        quick(false, null, "file1", "file2");
        IFormView result = Host.lastShown(list);
        assertEquals("wtis_pushresult", formId(result));
        assertEquals("1", Host.labelText(result, "oknum"));
        assertEquals("1", Host.labelText(result, "failnum"));
        DynamicObject task = task();
        // The task name label ends with the task's version.
        assertTrue(Host.labelText(result, "taskname").endsWith(task.getString("version")));
        assertEquals("C", task.getString("integratestatus"));
        // Both persons were pushed: an inexnum of 2 splits into 1 success and 1 failure.
        assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(task.getInt("insuccessnum"), task.getInt("infailnum"), task.getInt("inexnum")));
        // Detail status 3 marks the refused person and 2 the accepted one.
        assertEquals("3", detail("base2").getString("integrstatus"));
        assertEquals("2", detail("base1").getString("integrstatus"));
        for (DynamicObject data : Host.query("wtis_payattdatainfo", new QFilter("taskdetail", "=", detail("base2").getLong("id")))) {
            assertEquals("2", data.getString("abnreason"));
        }
        // payroll holds the accepted person's two items only
        for (DynamicObject row : Host.rows("payroll_attdata")) {
            assertEquals((long) ids.get("base1"), row.getLong("attfileboid"));
        }
        assertEquals(2, Host.rows("payroll_attdata").length);
    }

    // Mistakes: no rule (two rules offered, none preset) → tip, nothing starts; "all success" with a
    // failed person → push refused, the sum-and-push result page shows the reason.
    @Test
    void quickSumAndPushMistakes() {
        start(null);
        // A second audited, enabled rule makes two rules qualify, so quick finds none preset.
        Host.save("wtis_integrationrule", map("number", "R02", "status", "C", "enable", "1"));
        IFormView form = quick(false, null, "file1");
        assertEquals("tip:请先选择考勤数据推送规则。", last(form));
        // After the tip the form stays open as a child of the list.
        assertTrue(Host.children(list).contains(form));
        assertEquals(0, Host.rows(TASK).length);
        Host.close(form);
        // file3 fails generation in the seeded data, so all success with it refuses the push.
        quick(true, ids.get("rule"), "file1", "file3");
        IFormView result = Host.lastShown(list);
        // A refused push opens this page instead of wtis_pushresult, and it carries the outcome in
        // the result custom parameter.
        assertEquals("wtis_sumpushproresult", formId(result));
        JSONObject data = (JSONObject) result.getFormShowParameter().getCustomParam("result");
        assertEquals(Boolean.TRUE, data.get("pushFailed"));
        assertTrue(Host.labelText(result, "pushfailreason").contains("生成失败"));
        // Status A remains, since nothing was pushed.
        assertEquals("A", task().getString("integratestatus"));
        assertEquals(0, Host.rows("payroll_attdata").length);
    }

    // The push list shows tasks with successes only, newest first, with status and push time text.
    @Test
    void browsePushTasks() throws Exception {
        start(null);
        Example.generate(list, ids);
        Object older = task().getPkValue();
        // The pauses keep creation times apart, so the newest-first order is settled.
        Thread.sleep(5);
        // This task holds file3 alone and ends with no successes, which keeps it off the push
        // list.
        quick(false, null, "file3");
        Thread.sleep(5);
        Example.generate(list, ids);
        assertEquals(3, Host.rows(TASK).length);
        // Only the older task is pushed, which gives one pushed row and one unpushed row.
        push(list, "1", older);
        IListView pushList = pushList();
        DynamicObject[] rows = Host.listRows(pushList);
        assertEquals(2, rows.length);
        // The older task sorts last, so rows[0] is the newer generated task.
        assertEquals(older, rows[1].getPkValue());
        assertEquals("A", rows[0].getString("integratestatus"));
        // An unpushed task has no push time text, while the pushed one shows digits and a unit.
        assertEquals("", rows[0].getString("costtimestr"));
        assertEquals("C", rows[1].getString("integratestatus"));
        assertTrue(rows[1].getString("costtimestr").matches("\\d+(毫秒|秒)"));
        assertFalse(((ListView) pushList).enableCustomSum);
    }

    // Push from the task list (payroll refuses one), then from the push list (only the refused one
    // goes again, now accepted); seedetail opens the board, btnok closes the result page.
    @Test
    void pushFromBothLists() {
        // Code "1" makes payroll refuse base2.
        start("1");
        Example.generate(list, ids);
        Object task = task().getPkValue();
        int shown = Host.shownForms(list).size();
        // Push with no row selected opens no dialog, so the form count stays the same.
        Host.invokeOperation(list, "push");
        assertEquals(shown, Host.shownForms(list).size());
        IFormView result = push(list, "1", task);
        assertEquals("wtis_pushresult", formId(result));
        assertEquals("1", Host.labelText(result, "oknum"));
        assertEquals("1", Host.labelText(result, "failnum"));
        Host.click(result, "seedetail");
        IFormView board = Host.lastShown(result);
        assertEquals("wtis_seeattintegrdata", formId(board));
        assertEquals("extab", tab(board));
        Host.click(result, "btnok");
        // btnok removes the result page from the list's children.
        assertFalse(Host.children(list).contains(result));

        // The first payroll_person row, taken as the one start saved; clearing its code lets
        // payroll accept base2.
        DynamicObject person = Host.rows("payroll_person")[0];
        person.set("refusecode", "");
        Host.save(person);
        // From the push list only the previously refused person is sent, so oknum is 1 and failnum
        // 0.
        result = push(pushList(), "1", task);
        assertEquals("1", Host.labelText(result, "oknum"));
        assertEquals("0", Host.labelText(result, "failnum"));
        // Two successes now, no failures, and notinexnum 0 since everyone has been pushed.
        assertEquals(Arrays.asList(2, 0, 0), Arrays.asList(task().getInt("insuccessnum"), task().getInt("infailnum"), task().getInt("notinexnum")));
        // Two persons with two items each give four payroll rows.
        assertEquals(4, Host.rows("payroll_attdata").length);
    }

    // Mistakes: the type dialog closed unanswered pushes nothing; push type "2" with a failed person
    // and a second push with nothing left fail as a whole (message, no result page); seedetail on a task
    // not pushed or being pushed → tip, on a deleted one → error.
    @Test
    void pushMistakes() {
        start(null);
        Example.generate(list, ids);
        Object task = task().getPkValue();
        Host.selectRows(list, task);
        Host.invokeOperation(list, "push");
        // The push-type dialog is closed without ok, and the list posts no notification.
        Host.close(Host.lastShown(list));
        assertEquals("wtis_pushconfirm", formId(Host.lastShown(list)));
        assertTrue(Host.notifications(list).isEmpty());
        // Type "2" refuses because the task holds a generation failure: the error is posted and
        // the dialog is still the last shown form.
        assertEquals("wtis_pushconfirm", formId(push(list, "2", task)));
        assertTrue(last(list).startsWith("error:任务存在生成失败"));
        assertEquals("A", task().getString("integratestatus"));
        IFormView result = push(list, "1", task);
        // Type "1" pushes just the two successful persons.
        assertEquals("2", Host.labelText(result, "oknum"));
        // A second push has nothing left to send, so it fails with an error and opens no result
        // page.
        assertEquals("wtis_pushconfirm", formId(push(list, "1", task)));
        assertEquals("error:没有生成成功且未推送的数据，无法推送。", last(list));
        // Status B (being pushed) and A (not pushed) each make seedetail post a tip and open
        // nothing.
        for (String status : new String[]{"B", "A"}) {
            DynamicObject row = task();
            row.set("integratestatus", status);
            Host.save(row);
            Host.click(result, "seedetail");
            assertTrue(last(result).startsWith("tip:"));
            assertNull(Host.lastShown(result));
        }
        // Deleting the task row directly makes the next seedetail report that the data no longer
        // exists.
        Tables.delete(TASK, new QFilter[]{new QFilter("id", "=", task)});
        Host.click(result, "seedetail");
        assertEquals("error:数据已不存在，请刷新页面。", last(result));
        // a push the platform refuses dispatches nothing
        Example.generate(list, ids);
        IListView pushList = pushList();
        // The platform refuses the next push operation, so no push-type dialog opens.
        Host.refuseOperation("push", "无权限");
        Host.selectRows(pushList, task().getPkValue());
        Host.invokeOperation(pushList, "push");
        assertNull(Host.lastShown(pushList));
    }

    // Nothing pushed → tip; the board withdraws its selected person only; the push list (after Yes) withdraws the rest,
    // payroll refusing a used person, whose reason the withdraw tab shows as text in its withdraw columns.
    @Test
    void withdrawPushedData() {
        start(null);
        Example.generate(list, ids);
        Object task = task().getPkValue();
        IListView pushList = pushList();
        Host.selectRows(pushList, task);
        // Before any push, even a Yes answer only posts a tip.
        Host.invokeOperation(pushList, "withdraw");
        Host.answerConfirm(pushList, MessageBoxResult.Yes);
        assertEquals("tip:没有可撤回的已推送数据。", last(pushList));
        push(list, "1", task);
        Host.clickHyperlink(pushList, "version", task);
        IFormView board = Host.lastShown(pushList);
        // Selects base2's detail row on the board's exbilllistap list, so only that person is
        // withdrawn.
        Host.selectListRows(board, "exbilllistap", detail("base2").getPkValue());
        Host.invokeOperation(board, "withdraw");
        Host.answerConfirm(board, MessageBoxResult.Yes);
        assertEquals("success:撤回完成：成功1人，失败0人。", last(board));
        // The withdrawn detail row gets status 5, while base1 keeps 2.
        assertEquals("5", detail("base2").getString("integrstatus"));
        assertEquals("2", detail("base1").getString("integrstatus"));

        // Marking every payroll row as used makes payroll refuse the next withdraw.
        for (DynamicObject row : Host.rows("payroll_attdata")) {
            row.set("used", true);
            Host.save(row);
        }
        Host.selectRows(pushList, task);
        Host.invokeOperation(pushList, "withdraw");
        // Answering No cancels the withdraw and leaves base1 pushed.
        Host.answerConfirm(pushList, MessageBoxResult.No);
        assertEquals("2", detail("base1").getString("integrstatus"));
        Host.invokeOperation(pushList, "withdraw");
        Host.answerConfirm(pushList, MessageBoxResult.Yes);
        // Only base1 was left to withdraw and payroll refused it, so 0 succeed and 1 fails.
        assertEquals("tip:撤回完成：成功0人，失败1人。", last(pushList));
        DynamicObject refused = detail("base1");
        // The refused detail keeps the stored codes 4, 2 and 5, which the withdraw tab turns into
        // text.
        assertEquals(Arrays.asList("4", "2", "5"), Arrays.asList(refused.getString("integrstatus"),
            refused.getString("withdrawresult"), refused.getString("withdrawexinfo")));
        // insuccessnum drops from 2 to 1 after base2's withdraw, and inwithdrawnum counts base2.
        assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(task().getInt("insuccessnum"), task().getInt("infailnum"), task().getInt("inwithdrawnum")));
        assertEquals(2, Host.rows("payroll_attdata").length);

        Host.clickHyperlink(pushList, "inwithdrawnum", task);
        board = Host.lastShown(pushList);
        assertEquals("withdrawtab", tab(board));
        // The board's page cache holds the page id of the withdraw tab's list under the tab key.
        IListView withdrawList = (IListView) board.getView(board.getPageCache().get("withdrawtab"));
        assertEquals("attfileboid.textname attfileboid.empnumber withdrawresult* withdrawexinfo*", BoardJobsTest.columns(withdrawList));
        DynamicObject[] rows = Host.listRows(withdrawList);
        assertEquals(2, rows.length);
        for (DynamicObject row : rows) {
            boolean isRefused = row.getPkValue().equals(refused.getPkValue());
            // Only the refused row shows the withdraw exception text; base2's row shows null.
            assertEquals(isRefused ? "数据已被薪资使用，不可撤回" : null, row.getString("withdrawexinfo"));
        }
    }

    // Each count link opens the board on its tab, runattperson the generation board; a task not
    // pushed or being pushed → tip, runattperson without permission → error, a deleted task → error.
    @Test
    void openBoardFromPushList() {
        start(null);
        Example.generate(list, ids);
        Object task = task().getPkValue();
        IListView pushList = pushList();
        // Before the push a count link only posts a tip and opens nothing.
        Host.clickHyperlink(pushList, "inexnum", task);
        assertEquals("tip:任务尚未推送，暂无推送明细。", last(pushList));
        assertNull(Host.lastShown(pushList));
        push(list, "1", task);
        // Each hyperlink field is paired with the board tab it must open; version and inexnum both
        // open extab.
        String[][] links = {{"version", "extab"}, {"inexnum", "extab"}, {"insuccessnum", "successtab"}, {"infailnum", "failtab"},
            {"inwithdrawnum", "withdrawtab"}, {"notinexnum", "unextab"}};
        for (String[] link : links) {
            Host.clickHyperlink(pushList, link[0], task);
            IFormView board = Host.lastShown(pushList);
            assertEquals("wtis_seeattintegrdata", formId(board));
            assertEquals(link[1], tab(board));
        }
        Host.clickHyperlink(pushList, "runattperson", task);
        assertEquals("wtis_seeattcreatedata", formId(Host.lastShown(pushList)));
        // Counted here so the final assertion can prove that the refused clicks below open no
        // form.
        int opened = Host.shownForms(pushList).size();

        // Denying the user on the task form turns the runattperson link into an error.
        WTCPermPolicy.deny(ids.get("user"), TASK);
        Host.clickHyperlink(pushList, "runattperson", task);
        assertEquals("error:无查看考勤数据生成任务的权限，请联系管理员。", last(pushList));
        DynamicObject row = task();
        // Status B means the task is being pushed, so the version link posts a tip.
        row.set("integratestatus", "B");
        Host.save(row);
        Host.clickHyperlink(pushList, "version", task);
        assertEquals("tip:任务正在推送，请稍后查看。", last(pushList));
        Tables.delete(TASK, new QFilter[]{new QFilter("id", "=", task)});
        Host.clickHyperlink(pushList, "version", task);
        assertEquals("error:数据已不存在，请刷新页面。", last(pushList));
        assertEquals(opened, Host.shownForms(pushList).size());
    }
}
