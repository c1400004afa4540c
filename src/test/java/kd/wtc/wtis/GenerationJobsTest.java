package kd.wtc.wtis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Example;
import kd.bos.host.Host;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

class GenerationJobsTest {

    // J6: the add form starts one task for the pair; the result page shows the counts of its detail rows.
    @Test
    void startGenerationFromAddForm() {
        Map<String, Long> ids = Example.seed();
        IListView list = Host.openList("wtis_payatttask");
        IFormView result = Example.generate(list, ids);
        assertEquals("wtis_generateproresult", result.getFormShowParameter().getFormId());
        assertEquals("2", Host.labelText(result, "oknum"));
        assertEquals("1", Host.labelText(result, "failnum"));
        assertEquals("0", Host.labelText(result, "nnum"));
        DynamicObject[] tasks = Host.rows("wtis_payatttask");
        assertEquals(1, tasks.length);
        assertEquals(3, Host.rows("wtis_payatttaskdetail").length);
        // one data row per attendance item of the rule for each successful person
        assertEquals(4, Host.rows("wtis_payattdatainfo").length);
    }
}
