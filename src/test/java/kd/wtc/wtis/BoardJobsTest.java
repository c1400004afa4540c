package kd.wtc.wtis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Example;
import kd.bos.host.Host;
import kd.bos.host.Tables;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.auth.WTCPermPolicy;
import kd.wtc.wtis.business.attdata.impl.AttDataPushServiceImpl;
import kd.wtc.wtis.common.kdstring.IntegrationKDString;

class BoardJobsTest {
    private static final String[] GEN_TABS = {"extab", "successtab", "failtab", "unextab"};
    private Map<String, Long> ids;
    private IListView list;
    private DynamicObject task;

    // The list's failed-count link opens the task bill on the fail tab with the counts in the captions;
    // the failed person, selected in the tab's list once their file is in normal status, is rerun and succeeds.
    @Test
    void generationBoardRerunsSelectedFailedPerson() {
        IFormView board = genBoard("failedattperson");
        assertEquals(Arrays.asList("已执行(3)", "成功(2)", "失败(1)", "未执行(0)"), captions(board, GEN_TABS));
        assertEquals(ids.get("rule"), (Long) board.getModel().getDataEntity().getLong("integrationrule_id"));
        IListView fails = (IListView) Host.lastShown(board);
        assertEquals(Collections.singletonList("赵三"), col(Host.listRows(fails), "attfileboid.textname"));
        edit("wtp_attfile", ids.get("file3"), "atttag", ids.get("normal"));
        Host.selectRows(fails, detail("赵三"));
        Host.invokeOperation(board, "rerun");
        assertEquals(3, Host.rows("wtis_payatttask")[0].getInt("succeedattperson"));
        assertEquals(0, Host.listRows((IListView) Host.lastShown(board)).length);
    }

    // Mistakes: nothing selected → tip; a successful row among the selection → error; another user → error.
    @Test
    void generationBoardRefusesRerun() {
        IFormView board = genBoard("version");
        Host.invokeOperation(board, "rerun");
        IListView ex = (IListView) Host.lastShown(board);
        Host.selectRows(ex, detail("李一"), detail("赵三"));
        Host.invokeOperation(board, "rerun");
        Host.selectRows(ex, detail("赵三"));
        Host.signIn(Host.save("bos_user", map("number", "U02")).getLong("id"));
        Host.invokeOperation(board, "rerun");
        assertEquals(Arrays.asList("tip:" + IntegrationKDString.emptyData(), "error:" + IntegrationKDString.reCalculationError(),
            "error:" + IntegrationKDString.creatorError()), Host.notifications(board));
    }

    // On wtis_seeattcreatedata (push list's runattperson link): header from the task, the first tab's export
    // carries the rule's items, and the task's creator may rerun a failed person.
    @Test
    void createDataBoardExportsAndReruns() {
        IListView push = pushList();
        Host.clickHyperlink(push, "runattperson", task.getPkValue());
        IFormView board = Host.lastShown(push);
        assertEquals(ids.get("org"), (Long) board.getModel().getDataEntity().getLong("org_id"));
        Host.invokeOperation(board, "export");
        assertEquals(Arrays.asList("operate|attfileboid.textname|attfileboid.empnumber|出勤天数|加班时长",
            "查看明细|李一|E01|10|10", "查看明细|王二|E02|20|20"), sheet(lastFile(board)));
        edit("wtp_attfile", ids.get("file3"), "atttag", ids.get("normal"));
        Host.selectTab(board, "failtab");
        Host.selectRows((IListView) Host.lastShown(board), detail("赵三"));
        Host.invokeOperation(board, "rerun");
        assertEquals(Collections.singletonList("success:数据生成完成：成功3人，失败0人，未执行0人。"), Host.notifications(board));
    }

    // Columns fixed and removed per tab, failure text red; rows successful first, then by employee number;
    // the operate link on successful rows of the execute tab and on every success-tab row; the selection in the
    // parent's cache per tab; both person-name links open the person's file; the operate link opens the detail view.
    @Test
    void detailListByTab() {
        IFormView board = genBoard("version");
        edit("wtp_attfilebase", ids.get("base1"), "empnumber", "E09");
        IListView ex = (IListView) Host.lastShown(board);
        assertEquals("operate* generstatus* attfileboid.textname* attfileboid.empnumber* exinfo*", columns(ex));
        DynamicObject[] rows = Host.listRows(ex);
        assertEquals(Arrays.asList("王二", "李一", "赵三"), col(rows, "attfileboid.textname"));
        assertEquals(Arrays.asList("查看明细", "查看明细", ""), col(rows, "operate"));
        Host.selectRows(ex, detail("王二"), detail("赵三"));
        assertEquals("[" + detail("王二") + "," + detail("赵三") + "]", board.getPageCache().get("selectidsetextab"));
        Host.clickHyperlink(ex, "attfileboid.textname", detail("李一"));
        assertEquals(ids.get("base1"), Host.lastShown(ex).getFormShowParameter().getCustomParam("boid"));
        Host.clickHyperlink(ex, "attfileboid_textname", detail("王二"));
        assertEquals(ids.get("base2"), Host.lastShown(ex).getFormShowParameter().getCustomParam("boid"));
        Host.clickHyperlink(ex, "operate", detail("王二"));
        assertEquals("wtis_atteditiondetview", Host.lastShown(ex).getFormShowParameter().getFormId());
        Host.selectTab(board, "successtab");
        IListView suc = (IListView) Host.lastShown(board);
        assertEquals("operate* attfileboid.textname* attfileboid.empnumber*", columns(suc));
        assertEquals(Arrays.asList("查看明细", "查看明细"), col(Host.listRows(suc), "operate"));
        Host.selectTab(board, "failtab");
        ListView fail = (ListView) Host.lastShown(board);
        assertEquals("attfileboid.textname* attfileboid.empnumber* exinfo*", columns(fail));
        assertEquals("#FB2323", fail.columns.get(2).getForeColor());
        assertEquals("考勤档案不是正常考勤状态。", Host.listRows(fail)[0].getString("exinfo"));
    }

    // One detail's data rows sorted by item, primary flag as text, failure codes as text on the failed
    // person's view; the user's org permission limits the rows; from the generation board status and reason hide.
    @Test
    void editionDetailView() {
        IFormView board = intBoard();
        Host.selectTab(board, "successtab");
        Host.selectListRows(board, "sucbilllistap", detail("李一"));
        Host.invokeOperation(board, "creviewdetails");
        IFormView view = Host.lastShown(board);
        assertEquals("wtis_atteditiondetview", view.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(ids.get("item1") + " 2 是 null", ids.get("item2") + " 2 是 null"), entry(view));
        Host.selectListRows(board, "failbilllistap", detail("王二"));
        Host.invokeOperation(board, "cresucviewdetails");
        view = Host.lastShown(board);
        assertEquals("wtis_attediintdetview", view.getFormShowParameter().getFormId());
        assertEquals(Arrays.asList(ids.get("item1") + " 3 是 人员不在薪资核算范围", ids.get("item2") + " 3 是 人员不在薪资核算范围"),
            entry(view));
        long bizOrg = Host.save("bos_org", map("number", "B01")).getLong("id");
        edit("wtp_attfile", ids.get("file1"), "org", bizOrg);
        WTCPermPolicy.setOrgs(ids.get("user"), Collections.singletonList(bizOrg));
        Host.invokeOperation(board, "cresucviewdetails");
        assertEquals(0, entry(Host.lastShown(board)).size());
        Host.invokeOperation(board, "creviewdetails");
        assertEquals(2, entry(Host.lastShown(board)).size());
        Host.clickHyperlink(list, "version", task.getPkValue());
        IListView ex = (IListView) Host.lastShown(Host.lastShown(list));
        Host.clickHyperlink(ex, "operate", detail("李一"));
        view = Host.lastShown(ex);
        assertEquals(Arrays.asList(false, false), Arrays.asList(Host.isVisible(view, "integrstatus"), Host.isVisible(view, "abnreason")));
        assertEquals(2, entry(view).size());
        // a detail whose attendance file is gone opens nothing
        Host.selectListRows(board, "sucbilllistap", detail("李一"));
        Tables.delete("wtp_attfilebase", new QFilter[]{new QFilter("id", "=", ids.get("base1"))});
        int shown = Host.shownForms(board).size();
        Host.invokeOperation(board, "creviewdetails");
        assertEquals(shown, Host.shownForms(board).size());
    }

    // The push list's version link opens the board with push counts in the captions and each tab's rows;
    // the person-name link opens the file; recalculation regenerates the selected failed person (not pushed now).
    @Test
    void integrationBoardShowsTabsAndRecalculates() {
        IFormView board = intBoard();
        assertEquals(Arrays.asList("已推送(2)", "推送成功(1)", "推送失败(1)", "已撤回(0)", "未推送(0)"),
            captions(board, "extab", "successtab", "failtab", "withdrawtab", "unextab"));
        List<List<String>> tabs = new ArrayList<>();
        for (String key : new String[]{"exbilllistap", "sucbilllistap", "failbilllistap", "widrbilllistap", "unexbilllistap"}) {
            tabs.add(col(Host.listRows(board, key), "attfileboid.textname"));
        }
        assertEquals(Arrays.asList(Arrays.asList("李一", "王二"), Collections.singletonList("李一"),
            Collections.singletonList("王二"), Collections.emptyList(), Collections.emptyList()), tabs);
        assertEquals(Collections.singletonList("creviewdetails"), Host.operations(board, "exbilllistap", detail("王二")));
        Host.clickHyperlink(board, "sucbilllistap", "attfileboid_textname", detail("李一"));
        assertEquals(ids.get("base1"), Host.lastShown(board).getFormShowParameter().getCustomParam("boid"));
        Host.selectTab(board, "failtab");
        Host.selectListRows(board, "failbilllistap", detail("王二"));
        Host.invokeOperation(board, "recalculation");
        assertEquals(Collections.singletonList("王二"), col(Host.query("wtis_payatttaskdetail",
            new QFilter("integrstatus", "=", "1")), "attfileboid.textname"));
        assertEquals("C", Host.rows("wtis_payatttask")[0].getString("integratestatus"));
    }

    // Mistakes: recalculation with nothing selected → tip, of a pushed row → error, by another user → error;
    // the failed row of an abandoned file → error; a user without rights on the board → the permission message.
    @Test
    void integrationBoardRefuses() {
        IFormView board = intBoard();
        Host.invokeOperation(board, "recalculation");
        Host.selectListRows(board, "exbilllistap", detail("李一"), detail("王二"));
        Host.invokeOperation(board, "recalculation");
        Host.selectListRows(board, "failbilllistap", detail("王二"));
        edit("wtp_attfilebase", ids.get("base2"), "usablestatus", "2");
        Host.invokeOperation(board, "cresucviewdetails");
        long other = Host.save("bos_user", map("number", "U02")).getLong("id");
        Host.signIn(other);
        Host.selectTab(board, "failtab");
        Host.invokeOperation(board, "recalculation");
        WTCPermPolicy.deny(other, "wtis_seeattintegrdata");
        Host.invokeOperation(board, "refresh");
        assertEquals(Arrays.asList("tip:" + IntegrationKDString.atLeast(), "error:" + IntegrationKDString.reCalError(),
            "error:考勤档案已废弃，无法操作。", "error:" + IntegrationKDString.reCalMyself(), "error:无“refresh”操作的数据权限。"),
            Host.notifications(board));
    }

    // The result page exports the task's rows; the generation board exports all rows of the tab, then only
    // the selected ones, none when the handed ids are none, and a later detail export all again; the integration
    // board's fail tab exports its person; each file is named after the task and has a column per item of the
    // rule with each person's values. Mistake: an empty tab → tip.
    @Test
    void exportsToExcel() {
        IFormView result = generate();
        Host.invokeOperation(result, "exportlist");
        File file = lastFile(result);
        assertEquals(task.getString("version") + "_考勤数据汇总.xlsx", file.getName());
        String head = "operate|generstatus|attfileboid.textname|attfileboid.empnumber|exinfo|";
        assertEquals(Arrays.asList(head + "withdrawresult|withdrawexinfo|出勤天数|加班时长", "|1|李一|E01||||10|10",
            "|1|王二|E02||||20|20", "|0|赵三|E03|考勤档案不是正常考勤状态。||||"), sheet(file));
        Host.clickHyperlink(list, "version", task.getPkValue());
        IFormView board = Host.lastShown(list);
        Host.invokeOperation(board, "export");
        assertEquals(4, sheet(lastFile(board)).size());
        // permitted only an org without rows: the ids handed over are none, so no rows
        WTCPermPolicy.setOrgs(ids.get("user"), Collections.singletonList(Host.save("haos_adminorghrf7", map("number", "ORG03")).getLong("id")));
        Host.invokeOperation(board, "export");
        assertEquals(1, sheet(lastFile(board)).size());
        WTCPermPolicy.clear();
        IListView tab = (IListView) Host.lastShown(board);
        Host.selectRows(tab, detail("王二"));
        Host.invokeOperation(board, "export");
        assertEquals(Arrays.asList(head + "出勤天数|加班时长", "查看明细|1|王二|E02||20|20"), sheet(lastFile(board)));
        // the ids of that export are used up: a detail export with nothing selected takes the tab's rows
        Host.selectRows(tab);
        Host.invokeOperation(board, "exportdetails");
        assertEquals(4, sheet(lastFile(board)).size());
        new AttDataPushServiceImpl().pushSyn(task.getString("version"), "1");
        Host.invokeOperation(list, "tootherpage");
        IListView push = (IListView) Host.lastShown(list);
        Host.clickHyperlink(push, "infailnum", task.getPkValue());
        board = Host.lastShown(push);
        Host.invokeOperation(board, "export");
        file = lastFile(board);
        assertEquals(task.getString("version") + "_考勤数据推送.xlsx", file.getName());
        assertEquals(Arrays.asList(head + "withdrawresult|withdrawexinfo|出勤天数|加班时长", "|1|王二|E02||||20|20"), sheet(file));
        Host.selectTab(board, "unextab");
        Host.invokeOperation(board, "export");
        assertEquals(Collections.singletonList("tip:暂无数据可以导出。"), Host.notifications(board));
    }

    // Seeds, lets payroll refuse the second person, and generates one task from the task list (its result page).
    private IFormView generate() {
        ids = Example.seed();
        Host.save("payroll_person", map("attfileboid", ids.get("base2"), "refusecode", "1"));
        list = Host.openList("wtis_payatttask");
        IFormView result = Example.generate(list, ids);
        task = Host.rows("wtis_payatttask")[0];
        return result;
    }

    private IFormView genBoard(String field) {
        generate();
        Host.clickHyperlink(list, field, task.getPkValue());
        return Host.lastShown(list);
    }

    private IListView pushList() {
        generate();
        new AttDataPushServiceImpl().pushSyn(task.getString("version"), "1");
        Host.invokeOperation(list, "tootherpage");
        return (IListView) Host.lastShown(list);
    }

    private IFormView intBoard() {
        IListView push = pushList();
        Host.clickHyperlink(push, "version", task.getPkValue());
        return Host.lastShown(push);
    }

    private static void edit(String entity, long id, String field, Object value) {
        DynamicObject row = Host.query(entity, new QFilter("id", "=", id))[0];
        row.set(field, value);
        Host.save(row);
    }

    private static long detail(String name) {
        return Host.query("wtis_payatttaskdetail", new QFilter("attfileboid.textname", "=", name))[0].getLong("id");
    }

    private static List<String> col(DynamicObject[] rows, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.getString(field));
        }
        return values;
    }

    private static List<String> captions(IFormView view, String... tabs) {
        List<String> captions = new ArrayList<>();
        for (String tab : tabs) {
            captions.add(Host.labelText(view, tab));
        }
        return captions;
    }

    static String columns(IFormView listView) {
        StringBuilder text = new StringBuilder();
        for (IListColumn c : ((ListView) listView).columns) {
            text.append(' ').append(c.getListFieldKey()).append(c.isFixed() ? "*" : "");
        }
        return text.toString().trim();
    }

    // Edition detail rows as "item status primary reason".
    private static List<String> entry(IFormView view) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : view.getModel().getDataEntity().getDynamicObjectCollection("entryentity")) {
            rows.add(r.getLong("attitem_id") + " " + r.get("integrstatus") + " " + r.get("isprimary") + " " + r.get("abnreason"));
        }
        return rows;
    }

    private static File lastFile(IFormView view) {
        List<File> files = Host.exportedFiles(view);
        return files.get(files.size() - 1);
    }

    // The first sheet, one "a|b|c" line per row over the header's columns.
    private static List<String> sheet(File file) {
        List<String> lines = new ArrayList<>();
        try (InputStream in = new FileInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in)) {
            int width = book.getSheetAt(0).getRow(0).getLastCellNum();
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < width; i++) {
                    cells.add(new DataFormatter().formatCellValue(row.getCell(i)));
                }
                lines.add(String.join("|", cells));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
