/*
 * Supplies rows for the integration task list. After the normal page load, the rows go to
 * SeeAttDataHelper with inconsumetime as the source field and costtimestr as the target.
 * getListFields adds integratestatus and inconsumetime to the loaded fields so every row carries
 * them.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtis.business.web.attdataintegrate.SeeAttDataHelper;

/**
 * @desc : 集成列表自定义数据设置
 */
public class AttDataIntegrateListProvider extends ListDataProvider {
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection collection = super.getData(start, limit);
        // A null or empty page is returned as is, without calling the helper.
        if (CollectionUtils.isEmpty(collection)) {
            return collection;
        }
        // Passes true as the last argument, whereas AttDataListProvider passes false for its
        // timecost field.
        SeeAttDataHelper.getInstance().setTimeCostOfField(collection,"inconsumetime","costtimestr",true);
        return collection;
    }

    /**
     * 新增自定义字段
     *
     * @return 列表字段
     */
    @Override
    public List<ListField> getListFields() {
        List<ListField> list = super.getListFields();
        //添加集成状态字段
        ListField field1 = new ListField("integratestatus");
        field1.setFieldName("integratestatus");
        // Each added field is bound to this provider's own entity, so it is read from the listed
        // entity itself.
        field1.setEntityName(this.getEntityType().getName());
        list.add(field1);
        //添加集成耗时字段
        ListField field2 = new ListField("inconsumetime");
        field2.setFieldName("inconsumetime");
        field2.setEntityName(this.getEntityType().getName());
        list.add(field2);
        return list;
    }


}
