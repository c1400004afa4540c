/*
 * Tests the attendance data generation flow through the Host test harness: the task list, the add
 * form and task bill that pick orgs, people, rules and periods, dispatch, and the result page.
 * Each test seeds its own data with Example.seed, opens the wtis_payatttask list, and drives forms
 * by invoking operations, setting values and clicking links. The last form shown from a parent is
 * treated as the one just opened. Assertions check each form's notifications ("tip:", "error:",
 * "confirm:" prefixes), which forms are open and the stored rows. The helpers at the end pick rows
 * in that last-shown picker, read the last notification and save rows from key/value pairs.
 */
package kd.wtc.wtis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Example;
import kd.bos.host.Host;
import kd.bos.host.Tables;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.auth.WTCPermPolicy;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;

class GenerationJobsTest {

    // Rows newest first by createtime (not by id), each with its time cost as text; custom sum off.
    @Test
    void browseTasksNewestFirst() {
        Map<String, Long> ids = Example.seed();
        IListView list = Host.openList("wtis_payatttask");
        // Generating twice from the same seed gives two tasks, so the ordering below has two rows
        // to compare.
        Example.generate(list, ids);
        Example.generate(list, ids);
        DynamicObject[] tasks = Host.rows("wtis_payatttask");
        // tasks[0] is given the epoch as createtime so it sorts last; the list must then show
        // tasks[1] first, which ordering by id alone would not guarantee.
        tasks[0].set("createtime", new Date(0L));
        Host.save(tasks[0]);
        // 3725000 ms is 3725 s, which is 1 h (3600 s), 2 min (120 s) and 5 s, so costtimestr must
        // read "1小时2分5秒".
        tasks[1].set("timecost", 3725000L);
        Host.save(tasks[1]);
        DynamicObject[] rows = Host.listRows(list);
        assertEquals(tasks[1].getPkValue(), rows[0].getPkValue());
        assertEquals(tasks[0].getPkValue(), rows[1].getPkValue());
        assertEquals("1小时2分5秒", rows[0].getString("costtimestr"));
        assertFalse(((ListView) list).enableCustomSum);
    }

    // A count link opens the task's board on its tab; the tab lists only that task's rows of the tab.
    // Mistakes: a task not ended gives a tip and opens nothing; a task deleted meanwhile gives an error.
    @Test
    void openBoardFromList() {
        Map<String, Long> ids = Example.seed();
        IListView list = Host.openList("wtis_payatttask");
        Example.generate(list, ids);
        Example.generate(list, ids);
        DynamicObject task = Host.rows("wtis_payatttask")[0];
        Object pk = task.getPkValue();
        // The failed-count link is expected to open the board on failtab, so only the person who
        // failed is listed.
        Host.clickHyperlink(list, "failedattperson", pk);
        IFormView board = Host.lastShown(list);
        assertEquals("考勤数据生成看板-" + task.getString("version"), board.getFormShowParameter().getCaption());
        assertEquals("failtab", ((Tab) board.getControl("tabap")).getCurrentTab());
        assertEquals((long) ids.get("rule"), board.getModel().getDataEntity().getLong("integrationrule_id"));
        // names also asserts each row's taskid, so with two generated tasks this proves the tab is
        // filtered to the clicked task.
        assertEquals(Arrays.asList("赵三"), names(board, pk));
        Host.selectTab(board, "successtab");
        assertEquals(Arrays.asList("李一", "王二"), names(board, pk));
        // a later open of another task by its row carries nothing of the clicked one
        Host.selectRows(list, Host.rows("wtis_payatttask")[1].getPkValue());
        // Opening another task through modify must not reuse the tab hint that the hyperlink
        // passed for the first task.
        Host.invokeOperation(list, "modify");
        assertNull(Host.lastShown(list).getFormShowParameter().getCustomParam("whichTab"));

        // Marked RUNNING, the task is not ended, so the version link should only tip; after the
        // row is deleted the same link errors. The form count is taken before both clicks to prove
        // neither opened anything.
        task.set("taskstatus", WTCTaskStatus.RUNNING.getCode());
        Host.save(task);
        int shown = Host.shownForms(list).size();
        Host.clickHyperlink(list, "version", pk);
        Tables.delete("wtis_payatttask", new QFilter[]{new QFilter("id", "=", pk)});
        Host.clickHyperlink(list, "version", pk);
        assertEquals(shown, Host.shownForms(list).size());
        assertEquals(Arrays.asList("tip:" + IntegrationKDString.generateComStatus(), "error:数据已不存在，请刷新页面。"),
            Host.notifications(list));
    }

    // Default org from the permitted ones; org picker (permitted, not chosen), excluded persons
    // (row org and sub-orgs), addbatch rows, attendance files (stopped ones named, three at most; same
    // person replaced), switches off clear the rows.
    @Test
    void choosePeople() {
        Map<String, Long> ids = Example.seed();
        long org = ids.get("org");
        // sub is a child of org through parentorg, so files in sub count as org's sub-org files.
        long sub = save("haos_adminorghrf7", "number", "ORG02", "parentorg", org);
        long other = save("haos_adminorghrf7", "number", "ORG03");
        long subFile = file("F04", 904L, ids.get("normal"), sub);
        file("F05", 905L, ids.get("normal"), other);
        // sub is listed first among the permitted orgs, and the add form is expected to default to
        // it.
        WTCPermPolicy.setOrgs(ids.get("user"), Arrays.asList(sub, org));
        IFormView add = addForm(Host.openList("wtis_payatttask"));
        assertEquals(sub, add.getModel().getDataEntity().getLong("orgid_id"));
        Host.setValue(add, "useorg", true);
        // With the org switch on but row 0 lacking an org, the exclude picker must not open (null)
        // and the chooseOrg tip is raised instead.
        assertNull(Host.openLookup(add, "excludeattperson", 0));
        assertEquals("tip:" + IntegrationKDString.chooseOrg(), last(add));
        Host.setValue(add, "org", org, 0);
        // org is already chosen in row 0, so of the two permitted orgs only sub is offered.
        assertEquals(Arrays.asList(sub), offered(Host.openLookup(add, "org", 0)));
        // Permissions are cleared so the exclude picker shows every file of org and its sub-org;
        // F05 in ORG03 must not appear.
        WTCPermPolicy.clear();
        assertEquals(Arrays.asList(ids.get("file1"), ids.get("file2"), ids.get("file3"), subFile),
            offered(Host.openLookup(add, "excludeattperson", 0)));

        // The batch picker leaves out org, already in a row, and offers sub and other; picking
        // both gives three rows with no duplicate org.
        Host.invokeOperation(add, "addbatch");
        assertEquals(Arrays.asList(sub, other), offered((IListView) Host.lastShown(add)));
        pickIn(add, sub, other);
        List<Long> rowOrgs = new ArrayList<>();
        for (DynamicObject row : add.getModel().getEntryEntity("orgentity")) {
            rowOrgs.add(row.getLong("org_id"));
        }
        assertEquals(new HashSet<>(Arrays.asList(org, sub, other)), new HashSet<>(rowOrgs));
        assertEquals(3, rowOrgs.size());

        long stopped = ids.get("stopped");
        // Four of these files are not usable (file3 and S1 to S3), so the tip names the first
        // three numbers and ends with "..." for the rest.
        Object[] picked = {ids.get("file1"), ids.get("file3"), file("S1", 1L, stopped, org), file("S2", 2L, stopped, org),
            file("S3", 3L, stopped, org)};
        Host.setValue(add, "useattperson", true);
        Host.invokeOperation(add, "addattperson");
        pickIn(add, picked);
        assertEquals("tip:不可以选择状态为“停止考勤”的考勤档案，已自动隐藏F03，S1，S2，...。", last(add));
        // F01B shares file1's boid, so it is the same person; picking it replaces file1's row
        // instead of adding a second one.
        long again = file("F01B", ids.get("base1"), ids.get("normal"), org);
        Host.invokeOperation(add, "addattperson");
        pickIn(add, again);
        assertEquals(1, add.getModel().getEntryEntity("personentity").size());
        assertEquals(again, add.getModel().getEntryEntity("personentity").get(0).getLong("attfile_id"));

        // Turning a switch off must empty its entry, not just hide it.
        Host.setValue(add, "useattperson", false);
        Host.setValue(add, "useorg", false);
        assertEquals(0, add.getModel().getEntryEntity("personentity").size());
        assertEquals(0, add.getModel().getEntryEntity("orgentity").size());
    }

    // The rule picker offers enabled, audited rules of the chosen org; the period picker needs people
    // and a rule; a repeated pair loses its period; ten rows at most; org change Yes clears, No restores.
    @Test
    void chooseRulePeriodPairs() {
        Map<String, Long> ids = Example.seed();
        long org = ids.get("org");
        long rule = ids.get("rule");
        long other = save("haos_adminorghrf7", "number", "ORG03");
        // R2 is disabled, R3 has status "A" instead of "C", and R4 belongs to another org, so none
        // of them may be offered beside the seeded rule.
        save("wtis_integrationrule", "number", "R2", "status", "C", "enable", "0", "org", org);
        save("wtis_integrationrule", "number", "R3", "status", "A", "enable", "1", "org", org);
        save("wtis_integrationrule", "number", "R4", "status", "C", "enable", "1", "org", other);
        // An empty permitted-org list leaves the header org blank, so the first newentry must ask
        // for an org.
        WTCPermPolicy.setOrgs(ids.get("user"), new ArrayList<Long>());
        IFormView add = addForm(Host.openList("wtis_payatttask"));
        WTCPermPolicy.clear();
        Host.invokeOperation(add, "newentry");
        assertEquals("tip:" + IntegrationKDString.chooseOrg(), last(add));
        Host.setValue(add, "orgid", org);
        Host.invokeOperation(add, "newentry");
        assertEquals(Arrays.asList(rule), offered((IListView) Host.lastShown(add)));
        pickIn(add, rule);
        // A rule alone is not enough: without people in scope the period picker refuses and tips
        // chooseAtPerson.
        assertNull(Host.openLookup(add, "attperiod", 0));
        assertEquals("tip:" + IntegrationKDString.chooseAtPerson(), last(add));
        Host.setValue(add, "useorg", true);
        Host.invokeOperation(add, "newentry");
        pickIn(add, rule);
        // Clearing row 1's rule makes its period picker refuse with chooseRule, even though people
        // are now in scope.
        Host.setValue(add, "attgeneraterule", null, 1);
        assertNull(Host.openLookup(add, "attperiod", 1));
        assertEquals("tip:" + IntegrationKDString.chooseRule(), last(add));
        Host.setValue(add, "attgeneraterule", rule, 1);
        // Choosing the same period for both rows of the same rule repeats the pair, so row 1 loses
        // its period and the tip names the rule and period.
        Host.pick(Host.openLookup(add, "attperiod", 0), ids.get("period"));
        Host.pick(Host.openLookup(add, "attperiod", 1), ids.get("period"));
        assertEquals("tip:" + IntegrationKDString.chooseSame("月度规则", "2026年12月"), last(add));
        assertNull(add.getModel().getEntryEntity("datainfoentity").get(1).get("attperiod"));

        // Nine more rules on top of the two rows would make eleven, above the ten-row limit; the
        // count stays at two, so the pick is refused whole rather than cut to ten.
        Object[] nine = new Object[9];
        for (int i = 0; i < 9; i++) {
            nine[i] = save("wtis_integrationrule", "number", "RX" + i, "status", "C", "enable", "1", "org", org);
        }
        Host.invokeOperation(add, "newentry");
        pickIn(add, nine);
        assertEquals("tip:" + IntegrationKDString.attDataRuleMax(), last(add));
        assertEquals(2, add.getModel().getEntryEntity("datainfoentity").size());

        // Changing the header org asks for confirmation. No restores the old org and keeps the
        // rows; Yes applies the new org and clears them. Exactly two confirm notifications are
        // expected, one per change.
        Host.setValue(add, "orgid", other);
        Host.answerConfirm(add, MessageBoxResult.No);
        assertEquals(org, add.getModel().getDataEntity().getLong("orgid_id"));
        assertEquals(2, add.getModel().getEntryEntity("datainfoentity").size());
        Host.setValue(add, "orgid", other);
        Host.answerConfirm(add, MessageBoxResult.Yes);
        assertEquals(other, add.getModel().getDataEntity().getLong("orgid_id"));
        assertEquals(0, add.getModel().getEntryEntity("datainfoentity").size());
        assertEquals(2, Host.notifications(add).stream().filter(n -> n.startsWith("confirm:")).count());
    }

    // The queryperson operation lists the files in scope (without excluded ones); none in scope gives an error.
    @Test
    void previewCoveredFiles() {
        Map<String, Long> ids = Example.seed();
        IFormView add = addForm(Host.openList("wtis_payatttask"));
        Host.setValue(add, "useorg", true);
        Host.setValue(add, "org", ids.get("org"), 0);
        // file2 is excluded, so the preview covers only file1 and file3.
        Host.pick(Host.openLookup(add, "excludeattperson", 0), ids.get("file2"));
        Host.invokeOperation(add, "queryperson");
        assertEquals(Arrays.asList(ids.get("file1"), ids.get("file3")), offered((IListView) Host.lastShown(add)));
        // picked persons come on top of the org scope
        Host.setValue(add, "useattperson", true);
        Host.invokeOperation(add, "addattperson");
        // A file picked as a person is added to the scope even though it is excluded from the org
        // rows.
        pickIn(add, ids.get("file2"));
        Host.invokeOperation(add, "queryperson");
        assertEquals(Arrays.asList(ids.get("file1"), ids.get("file2"), ids.get("file3")), offered((IListView) Host.lastShown(add)));
        Host.setValue(add, "useattperson", false);
        // ORG03 holds no attendance files, so the preview must error instead of showing an empty
        // list.
        Host.setValue(add, "org", save("haos_adminorghrf7", "number", "ORG03"), 0);
        Host.invokeOperation(add, "queryperson");
        assertEquals("error:所选范围内没有考勤档案，请重新选择人员。", last(add));
    }

    // The add form starts one task for the pair; the result page shows the counts of its detail rows.
    @Test
    void startGenerationFromAddForm() {
        Map<String, Long> ids = Example.seed();
        IListView list = Host.openList("wtis_payatttask");
        IFormView result = Example.generate(list, ids);
        assertEquals("wtis_generateproresult", result.getFormShowParameter().getFormId());
        // Of the three seeded people, two succeed and one fails (the file that is not in normal
        // attendance status in the board tests), and none is left unexecuted.
        assertEquals("2", Host.labelText(result, "oknum"));
        assertEquals("1", Host.labelText(result, "failnum"));
        assertEquals("0", Host.labelText(result, "nnum"));
        DynamicObject[] tasks = Host.rows("wtis_payatttask");
        assertEquals(1, tasks.length);
        assertEquals(3, Host.rows("wtis_payatttaskdetail").length);
        // one data row per attendance item of the rule for each successful person
        assertEquals(4, Host.rows("wtis_payattdatainfo").length);
    }

    // Mistakes, one tip at a time, then a period without usable files (form stays open); two pairs
    // start two tasks in a batch and no result page.
    @Test
    void dispatchMistakesAndBatch() {
        Map<String, Long> ids = Example.seed();
        IListView list = Host.openList("wtis_payatttask");
        IFormView add = addForm(list);
        Host.setValue(add, "useattperson", true);
        // Each dispatch stops at the first missing input, so the six calls yield six notifications
        // in the order asserted below. They are: people switch on but none picked, org switch on
        // but no org row, org row but no rule row, rule without period, period without rule, and a
        // full pair whose org has no files.
        Host.invokeOperation(add, "btnjobdispatch");
        Host.setValue(add, "useattperson", false);
        Host.setValue(add, "useorg", true);
        Host.invokeOperation(add, "btnjobdispatch");
        Host.setValue(add, "org", save("haos_adminorghrf7", "number", "ORG03"), 0);
        Host.invokeOperation(add, "btnjobdispatch");
        Host.invokeOperation(add, "newentry");
        pickIn(add, ids.get("rule"));
        Host.invokeOperation(add, "btnjobdispatch");
        Host.setValue(add, "attperiod", ids.get("period"), 0);
        Host.setValue(add, "attgeneraterule", null, 0);
        Host.invokeOperation(add, "btnjobdispatch");
        Host.setValue(add, "attgeneraterule", ids.get("rule"), 0);
        Host.invokeOperation(add, "btnjobdispatch");
        String person = "tip:" + IntegrationKDString.missPerson();
        assertEquals(Arrays.asList(person, person, "tip:" + IntegrationKDString.pushMsg(),
            "tip:" + IntegrationKDString.attDataPeriod(), "tip:" + IntegrationKDString.attDataRule(),
            "error:考勤期间2026年12月内未找到权限下的考勤档案，请重新选择人员。"), Host.notifications(add));
        // Every one of these failures leaves the add form open and creates no task.
        assertTrue(Host.children(list).contains(add));
        assertEquals(0, Host.rows("wtis_payatttask").length);

        // Switching to the seeded org and adding a second pair with period P2 gives two pairs.
        // Dispatching them must close the form, create two tasks with two successes each, and open
        // no result page.
        Host.setValue(add, "org", ids.get("org"), 0);
        Host.invokeOperation(add, "newentry");
        pickIn(add, ids.get("rule"));
        Host.setValue(add, "attperiod", save("wtp_attperiodentry", "number", "P2", "name", "2027年1月"), 1);
        Host.invokeOperation(add, "btnjobdispatch");
        assertFalse(Host.children(list).contains(add));
        DynamicObject[] rows = Host.listRows(list);
        assertEquals(2, rows.length);
        for (DynamicObject row : rows) {
            assertEquals(2, row.getInt("succeedattperson"));
        }
        assertTrue(Host.shownForms(list).stream().noneMatch(p -> "wtis_generateproresult".equals(p.getFormId())));
    }

    // The list's new opens the task bill in ADDNEW (header org mandatory, no org-change question); a
    // bos_org row's excluded-person picker offers that org's files; the pair runs and the result page opens.
    @Test
    void createThroughTaskBillNewForm() {
        Map<String, Long> ids = Example.seed();
        long bos = save("bos_org", "number", "B01");
        // F04's org is the bos_org B01 while its affiliated admin org is the seeded org, so it is
        // reachable only through a bos_org row.
        long f4 = save("wtp_attfile", "number", "F04", "boid", 904L, "atttag", ids.get("normal"), "org", bos,
            "affiliateadminorg", ids.get("org"), "usablestatus", "0");
        IListView list = Host.openList("wtis_payatttask");
        Host.invokeOperation(list, "new");
        IFormView bill = Host.lastShown(list);
        assertEquals(OperationStatus.ADDNEW, bill.getFormShowParameter().getStatus());
        assertTrue(((BasedataEdit) bill.getControl("org")).isMustInput());
        // The task bill also blocks newentry until the mandatory header org is set.
        Host.invokeOperation(bill, "newentry");
        assertEquals("tip:" + IntegrationKDString.chooseOrg(), last(bill));
        Host.setValue(bill, "org", ids.get("org"));
        Host.setValue(bill, "useorg", true);
        assertNull(Host.openLookup(bill, "excludeattperson", 0));
        assertEquals("tip:" + IntegrationKDString.chooseOrg(), last(bill));
        // Setting orgtype to bos_org makes the row use org1, and the exclude picker and the
        // preview then offer only F04.
        Host.setValue(bill, "orgtype", "bos_org", 0);
        Host.setValue(bill, "org1", bos, 0);
        assertEquals(Arrays.asList(f4), offered(Host.openLookup(bill, "excludeattperson", 0)));
        Host.invokeOperation(bill, "queryperson");
        assertEquals(Arrays.asList(f4), offered((IListView) Host.lastShown(bill)));
        Host.invokeOperation(bill, "newentry");
        pickIn(bill, ids.get("rule"));
        // Clearing the header org makes the period picker refuse with chooseOrg.
        Host.setValue(bill, "org", null);
        assertNull(Host.openLookup(bill, "attperiod", 0));
        assertEquals("tip:" + IntegrationKDString.chooseOrg(), last(bill));
        Host.setValue(bill, "org", ids.get("org"));
        Host.setValue(bill, "attperiod", ids.get("period"), 0);
        // In ADDNEW, changing the header org keeps the pair and asks nothing, unlike the add form.
        Host.setValue(bill, "org", save("haos_adminorghrf7", "number", "ORG03"));
        assertEquals(1, bill.getModel().getEntryEntity("datainfoentity").size());
        Host.invokeOperation(bill, "btnjobdispatch");
        IFormView result = Host.lastShown(list);
        assertEquals("wtis_generateproresult", result.getFormShowParameter().getFormId());
        // Only F04 is in scope, so the result page shows one success and no failure.
        assertEquals("1", Host.labelText(result, "oknum"));
        assertEquals("0", Host.labelText(result, "failnum"));
        assertFalse(Host.notifications(bill).stream().anyMatch(n -> n.startsWith("confirm:")));
    }

    // Labels and the task row; seedetail1 opens the task bill on the execute tab; showdetail opens the
    // generation board from the parent; numbered captions for several numbers, rows beyond the count
    // hidden; a task number whose task is gone gives an error.
    @Test
    void readGenerationResult() {
        Map<String, Long> ids = Example.seed();
        IListView list = Host.openList("wtis_payatttask");
        IFormView result = Example.generate(list, ids);
        DynamicObject task = Host.rows("wtis_payatttask")[0];
        String version = task.getString("version");
        assertEquals("生成任务数：1", Host.labelText(result, "allnum"));
        assertEquals("任务：" + version, Host.labelText(result, "taskname1"));
        assertTrue(Host.isVisible(result, "detailflexpanelap1"));
        assertFalse(Host.isVisible(result, "detailflexpanelap2"));
        Host.click(result, "seedetail1");
        IFormView bill = Host.lastShown(result);
        assertEquals("wtis_payatttask", bill.getFormShowParameter().getFormId());
        assertEquals("extab", ((Tab) bill.getControl("tabap")).getCurrentTab());
        assertEquals(3, names(bill, task.getPkValue()).size());
        Host.click(result, "btnok");
        assertEquals(1, Host.listRows(list).length);
        Host.click(result, "showdetail");
        assertFalse(Host.children(list).contains(result));
        IFormView board = Host.lastShown(list);
        assertEquals("wtis_seeattcreatedata", board.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList("李一", "王二", "赵三"), names(board, task.getPkValue()));

        // A result built by hand: numberCount 2 should show panels 1 and 2 only, although eleven
        // numbers are listed. With several numbers, the captions gain an index ("任务1：", "任务2：").
        JSONObject data = new JSONObject();
        data.put("numberCount", 2);
        data.put("successCount", 2);
        data.put("failCount", 1);
        data.put("nCount", 0);
        data.put("numberList", version + ",GONE,T3,T4,T5,T6,T7,T8,T9,T10,T11");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("wtis_generateproresult");
        p.setCustomParam("result", data);
        IFormView page = Host.openChild(list, p, null);
        assertEquals("任务1：" + version, Host.labelText(page, "taskname1"));
        assertEquals("任务2：GONE", Host.labelText(page, "taskname2"));
        // The tenth caption is filled with T10 even though its panel stays hidden, because only
        // panels beyond numberCount are hidden.
        assertEquals("任务10：T10", Host.labelText(page, "taskname10"));
        assertTrue(Host.isVisible(page, "detailflexpanelap2"));
        assertFalse(Host.isVisible(page, "detailflexpanelap3"));
        // Panel 2's number GONE has no task, so its detail link errors instead of opening the
        // bill.
        Host.click(page, "seedetail2");
        assertEquals("error:数据已不存在，请刷新页面。", last(page));
    }

    // The text of the rows shown in the board's tab list, checked to belong to the task.
    private static List<String> names(IFormView board, Object taskId) {
        // Reads the last form shown from the board as its tab list and asserts each row's taskid,
        // so a row from another task fails the test.
        List<String> names = new ArrayList<>();
        for (DynamicObject row : Host.listRows((IListView) Host.lastShown(board))) {
            assertEquals(taskId, row.getLong("taskid"));
            names.add(row.getString("attfileboid.textname"));
        }
        return names;
    }

    private static IFormView addForm(IListView list) {
        // addnew on the list opens the add form, which becomes the list's last-shown form.
        Host.invokeOperation(list, "addnew");
        return Host.lastShown(list);
    }

    private static void pickIn(IFormView view, Object... pks) {
        // Picks in whatever picker the view showed last, so it must follow the operation or lookup
        // that opened that picker.
        Host.pick((IListView) Host.lastShown(view), pks);
    }

    private static List<Object> offered(IListView picker) {
        // Collects the primary keys in the picker's list order, which the callers compare with
        // ordered lists.
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : Host.listRows(picker)) {
            pks.add(row.getPkValue());
        }
        return pks;
    }

    private static String last(IFormView view) {
        // Throws if the view has no notifications, so callers use it only after an action that is
        // expected to notify.
        List<String> n = Host.notifications(view);
        return n.get(n.size() - 1);
    }

    /**
     * The same files are stored with usablestatus "0", the value given to F04 that the pickers
     * offer.
     */
    static long file(String number, long boid, long tag, long adminOrg) {
        return save("wtp_attfile", "number", number, "boid", boid, "atttag", tag, "affiliateadminorg", adminOrg,
            "usablestatus", "0");
    }

    private static long save(String entity, Object... kv) {
        // Pairs are read as name/value; an odd count fails on the missing value, and a repeated
        // name keeps its last value.
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        // Returns the new row's id so callers can use it directly as a foreign key or pick value.
        return Host.save(entity, m).getLong("id");
    }
}
