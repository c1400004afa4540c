// Stand-in of a user at the host platform: stores a small data set and runs one generation from the task list.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public final class Example {

    private Example() {
    }

    // One admin org, a rule with two attendance items, a period, three attendance files (the third not in
    // normal attendance status) and their attendance results. Returns the ids by name.
    public static Map<String, Long> seed() {
        Map<String, Long> ids = new HashMap<>();
        Host.reset();
        ids.put("user", id(Host.save("bos_user", map("number", "U01", "name", "张三"))));
        Host.signIn(ids.get("user"));
        ids.put("org", id(Host.save("haos_adminorghrf7", map("number", "ORG01", "name", "总部"))));
        ids.put("item1", id(Host.save("wtbd_attitem", map("number", "I01", "name", "出勤天数", "issave", true, "itemtype", "1"))));
        ids.put("item2", id(Host.save("wtbd_attitem", map("number", "I02", "name", "加班时长", "issave", true, "itemtype", "2"))));
        ids.put("rule", id(Host.save("wtis_integrationrule", map("number", "R01", "name", "月度规则", "status", "C",
            "enable", "1", "datasource", "A", "org", ids.get("org"), "entryentity",
            Arrays.asList(map("attitemld", ids.get("item1")), map("attitemld", ids.get("item2")))))));
        ids.put("period", id(Host.save("wtp_attperiodentry", map("number", "P202612", "name", "2026年12月",
            "begindate", new Date(0L), "enddate", new Date()))));
        ids.put("normal", id(Host.save("wtp_atttag", map("number", "T1", "attendstatus", "1"))));
        ids.put("stopped", id(Host.save("wtp_atttag", map("number", "T2", "attendstatus", "2"))));
        String[] names = {"李一", "王二", "赵三"};
        for (int i = 1; i <= 3; i++) {
            long boid = id(Host.save("wtp_attfilebase", map("number", "E0" + i, "textname", names[i - 1],
                "empnumber", "E0" + i, "usablestatus", "0")));
            long file = id(Host.save("wtp_attfile", map("number", "F0" + i, "name", names[i - 1], "boid", boid,
                "atttag", ids.get(i == 3 ? "stopped" : "normal"), "affiliateadminorg", ids.get("org"),
                "usablestatus", "0")));
            ids.put("base" + i, boid);
            ids.put("file" + i, file);
            for (String item : new String[]{"item1", "item2"}) {
                Host.save("wtc_attresult", map("attfile", file, "attitem", ids.get(item), "attperiodentry",
                    ids.get("period"), "owndate", new Date(), "value", new BigDecimal(10 * i)));
            }
        }
        return ids;
    }

    // Opens the add form from the task list, covers the org with the rule and period, and starts the generation.
    public static IFormView generate(IListView list, Map<String, Long> ids) {
        Host.invokeOperation(list, "addnew");
        IFormView add = Host.lastShown(list);
        Host.setValue(add, "useorg", true);
        Host.setValue(add, "org", ids.get("org"), 0);
        Host.invokeOperation(add, "newentry");
        Host.pick((IListView) Host.lastShown(add), ids.get("rule"));
        Host.setValue(add, "attperiod", ids.get("period"), 0);
        Host.invokeOperation(add, "btnjobdispatch");
        return Host.lastShown(list);
    }

    public static void main(String[] args) {
        Map<String, Long> ids = seed();
        IListView list = Host.openList("wtis_payatttask");
        IFormView result = generate(list, ids);
        System.out.println("生成结果页: " + (result == null ? "未打开" : result.getFormShowParameter().getFormId()));
        if (result != null) {
            for (String label : new String[]{"allnum", "oknum", "failnum", "nnum", "taskname1"}) {
                System.out.println(label + " = " + Host.labelText(result, label));
            }
        }
        for (DynamicObject task : Host.rows("wtis_payatttask")) {
            System.out.println("任务 " + task.getString("version") + ": 成功 " + task.getInt("succeedattperson")
                + "，失败 " + task.getInt("failedattperson") + "，未执行 " + task.getInt("notrunattperson"));
        }
        for (DynamicObject detail : Host.rows("wtis_payatttaskdetail")) {
            System.out.println("  " + detail.getString("attfileboid.textname") + " generstatus="
                + detail.getString("generstatus") + (detail.getString("exinfo") == null ? "" : " " + detail.getString("exinfo")));
        }
    }

    private static long id(DynamicObject row) {
        return row.getLong("id");
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
