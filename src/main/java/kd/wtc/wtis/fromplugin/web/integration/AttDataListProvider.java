/*
 * Supplies rows for the integration query list. It adds timecost to the loaded fields, then passes
 * each non-empty page to SeeAttDataHelper with timecost as the source field and costtimestr as the
 * target.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtis.business.web.attdataintegrate.SeeAttDataHelper;

/**
 * @desc : 集成查询列表显示数据设置
 */
public class AttDataListProvider extends ListDataProvider {
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection collection = super.getData(start, limit);
        // A null or empty page is returned unchanged.
        if (CollectionUtils.isEmpty(collection)) {
            return collection;
        }
        // The last argument is false here, unlike the true passed for inconsumetime in
        // AttDataIntegrateListProvider.
        SeeAttDataHelper.getInstance().setTimeCostOfField(collection,"timecost","costtimestr",false);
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
       //添加耗时字段
       ListField field2 = new ListField("timecost");
       field2.setFieldName("timecost");
       // Binds timecost to the listed entity so the value is loaded with every row before getData
       // hands it to the helper.
       field2.setEntityName(this.getEntityType().getName());
       list.add(field2);
       return list;
    }


}
