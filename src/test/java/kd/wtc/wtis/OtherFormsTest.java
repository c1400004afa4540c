/*
 * Drives the integration rule bill, its item pickers and the punch card list through Host, which
 * stores rows and opens views in memory. seed clears Host and stores one business area and seven
 * attendance items, keeping each item's generated id in ids under its number; pick turns numbers
 * back into those ids. A picker is reached by invoking addrow or addaccmtrow and then reading
 * Host.lastShown, so offered must run before pick on the same view. numbers and offered join item
 * numbers with commas, so an empty entry or list compares as an empty string.
 */
package kd.wtc.wtis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

class OtherFormsTest {
    /**
     * Item number to the id Host assigned on save; seed refills it before each test because
     * Host.reset discards the earlier rows.
     */
    private final Map<String, Long> ids = new HashMap<>();

    // The default business area and items "<no><issave><isaccumulation><itemtype>".
    @BeforeEach
    void seed() {
        Host.reset();
        Host.save("wtc_businessarea", map("id", 1478144319742336000L, "name", "默认域"));
        // Worked example: "A7112" gives number A7, issave true, isaccumulation true, itemtype "2";
        // U4 is the only item with issave false.
        for (String s : "D1101 D2102 S3103 U4001 A5111 A6113 A7112".split(" ")) {
            String no = s.substring(0, 2);
            ids.put(no, Host.save("wtbd_attitem", map("number", no, "issave", s.charAt(2) == '1',
                "isaccumulation", s.charAt(3) == '1', "itemtype", s.substring(4))).getLong("id"));
        }
    }

    // A new rule gets source A, summary comparison on and the default area; addrow picks items into rows; save stores them.
    @Test
    void editIntegrationRule() {
        IFormView v = open(null);
        DynamicObject d = v.getModel().getDataEntity();
        assertEquals("A", d.get("datasource"));
        assertTrue(flag(v, "issumcomp"));
        assertEquals("默认域", d.getString("businessareaid.name"));
        assertFalse(Host.isVisible(v, "accmtadvconap"));
        // D1 (type 1) and D2 (type 2) are the saved non-accumulated items of source A's types; U4
        // is unsaved, S3 has type 3 and the A items are accumulation items.
        assertEquals("D1,D2", offered(v, "addrow"));
        pick(v, "D1", "D2");
        assertTrue(Host.invokeOperation(v, "save").isSuccess());
        // The stored rule is the first row, and its entry holds the picked items in pick order.
        assertEquals("D1,D2", numbers(Host.rows("wtis_integrationrule")[0], "entryentity", "attitemld"));
    }

    @Test
    void dataSourceAndSummaryComparisonKeepInStep() {
        IFormView v = open(null);
        // Switching to B clears and hides issumcomp; switching back to A sets and shows it again.
        Host.setValue(v, "datasource", "B");
        assertFalse(flag(v, "issumcomp") || Host.isVisible(v, "issumcomp"));
        Host.setValue(v, "datasource", "A");
        assertTrue(flag(v, "issumcomp") && Host.isVisible(v, "issumcomp"));
        Host.setValue(v, "issumcomp", false);
        assertFalse(flag(v, "issumcomp"));
        // stored: source A keeps its flag off; no source becomes A with the flag forced on
        v = open(Host.save("wtis_integrationrule", map("datasource", "A", "issendaccmtdata", true)).getPkValue());
        assertFalse(flag(v, "issumcomp"));
        // The panel shows because the stored rule has issendaccmtdata on.
        assertTrue(Host.isVisible(v, "issumcomp") && Host.isVisible(v, "accmtadvconap"));
        v = open(Host.save("wtis_integrationrule", map("name", "R")).getPkValue());
        assertEquals("A", v.getModel().getValue("datasource"));
        assertTrue(flag(v, "issumcomp"));
    }

    // Saved, not accumulated (an unsaved item cannot be picked); types 1/2 for A, 2/3 otherwise, any with issendqtdata;
    // never an item already on the entry.
    @Test
    void itemPickerFilters() {
        IFormView v = open(null);
        // The returned numbers are ignored; the call only opens the picker so that pick has a list
        // to choose from.
        offered(v, "addrow");
        // U4 is unsaved, so it is not among the offered rows and picking it throws.
        assertThrows(KDBizException.class, () -> pick(v, "U4"));
        pick(v, "D2");
        Host.setValue(v, "issendqtdata", true);
        // With issendqtdata on, the type no longer filters, so S3 (type 3) appears, while D2 drops
        // out because it is already on the entry.
        assertEquals("D1,S3", offered(v, "addrow"));
        Host.setValue(v, "issendqtdata", false);
        Host.setValue(v, "datasource", "B");
        // Source B takes types 2 and 3: D2 is already picked and D1 has type 1, which leaves S3.
        assertEquals("S3", offered(v, "addrow"));
        // Closing the last picker without a choice adds nothing, so the entry still holds only D2.
        Host.close(Host.lastShown(v));
        assertEquals("D2", numbers(v.getModel().getDataEntity(), "entryentity", "attitemld"));
    }

    // The accumulated picker offers saved accumulation items of the source's types whatever issendqtdata is.
    @Test
    void accumulatedPanelAndPicker() {
        IFormView v = open(null);
        Host.setValue(v, "issendaccmtdata", true);
        Host.setValue(v, "issendqtdata", true);
        assertTrue(Host.isVisible(v, "accmtadvconap"));
        assertEquals("A5,A7", offered(v, "addaccmtrow"));
        pick(v, "A7");
        Host.setValue(v, "datasource", "B");
        // Under B, A6 (type 3) is offered, and A7 (type 2) is left out because it is already on
        // the accumulated entry.
        assertEquals("A6", offered(v, "addaccmtrow"));
        pick(v, "A6");
        DynamicObject d = v.getModel().getDataEntity();
        // Changing the source did not clear the accumulated entry; its rows keep their pick order.
        assertEquals("A7,A6", numbers(d, "accmtentryentity", "accmtitemld"));
        Host.setValue(v, "issendaccmtdata", false);
        assertFalse(Host.isVisible(v, "accmtadvconap"));
        // Turning issendaccmtdata off empties the entry as well as hiding the panel.
        assertEquals("", numbers(d, "accmtentryentity", "accmtitemld"));
    }

    @Test
    void saveOrSubmitWithoutItemIsRefused() {
        IFormView v = open(null);
        for (String op : new String[]{"save", "submit"}) {
            assertFalse(Host.invokeOperation(v, op).isSuccess());
        }
        // The same tip is posted once per refused operation, in invocation order.
        String tip = "tip:推送考勤项目不可为空，请填写。";
        assertEquals(Arrays.asList(tip, tip), Host.notifications(v));
        assertEquals(0, Host.rows("wtis_integrationrule").length);
    }

    // A failed manualsyn shows nothing and leaves the list as it was; a successful one notifies, then refreshes.
    @Test
    void manualSyncOfPunchCardList() {
        Host.save("wtis_punchcarddata", map("number", "P1"));
        Host.save("wtis_punchcarddata", map("number", "P2"));
        IListView l = Host.openList("wtis_punchcarddata");
        // a filter set on the list is applied when the list refreshes
        ((ListShowParameter) l.getFormShowParameter()).getListFilterParameter().getQFilters()
            .add(new QFilter("number", "=", "P2"));
        Host.refuseOperation("manualsyn", "同步服务拒绝");
        assertFalse(Host.invokeOperation(l, "manualsyn").isSuccess());
        assertTrue(Host.notifications(l).isEmpty());
        // Both rows remain although the P2 filter was added, because a failed sync does not
        // refresh the list.
        assertEquals(2, Host.listRows(l).length);
        assertTrue(Host.invokeOperation(l, "manualsyn").isSuccess());
        assertEquals(Arrays.asList("success:手动同步成功。"), Host.notifications(l));
        // The refresh applies the added filter, which leaves only P2.
        assertEquals(1, Host.listRows(l).length);
    }

    private static IFormView open(Object pk) {
        // A null key opens a new rule in ADDNEW; any other key opens that stored rule in EDIT.
        return Host.openBill("wtis_integrationrule", pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
    }

    private static boolean flag(IFormView v, String field) {
        // Reads the stored value, not whether the field is visible.
        return v.getModel().getDataEntity().getBoolean(field);
    }

    // Invokes the operation and lists the numbers of the items its picker offers.
    private static String offered(IFormView v, String op) {
        Host.invokeOperation(v, op);
        List<String> numbers = new ArrayList<>();
        // The last shown view must be the list the operation opened, or the cast throws; the
        // numbers keep the list's row order.
        for (DynamicObject r : Host.listRows((IListView) Host.lastShown(v))) {
            numbers.add(r.getString("number"));
        }
        return String.join(",", numbers);
    }

    /**
     * Not static because it reads ids; a number missing from ids becomes a null key.
     */
    private void pick(IFormView v, String... numbers) {
        Object[] pks = new Object[numbers.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = ids.get(numbers[i]);
        }
        Host.pick((IListView) Host.lastShown(v), pks);
    }

    private static String numbers(DynamicObject row, String entry, String field) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject r : row.getDynamicObjectCollection(entry)) {
            numbers.add(r.getString(field + ".number"));
        }
        return String.join(",", numbers);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Pairs alternate as key then value; an odd count throws on kv[i + 1], and a repeated key
        // keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
