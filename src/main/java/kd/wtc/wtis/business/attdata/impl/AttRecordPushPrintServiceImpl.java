package kd.wtc.wtis.business.attdata.impl;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtis.enums.IntegrStatusEnum;

/**
 * 集成看板导出：只合计已推送人员的数据
 */
public class AttRecordPushPrintServiceImpl extends AttRecordSummaryPrintServiceImpl {

    @Override
    public boolean suppose(String isPushTaskPrint) {
        return "1".equals(isPushTaskPrint);
    }

    @Override
    protected String fileSuffix() {
        return ResManager.loadKDString("考勤数据推送", "AttRecordPushPrintServiceImpl_0", AttDataPushServiceImpl.PROJECT);
    }

    @Override
    protected QFilter detailFilter() {
        return new QFilter("integrstatus", "in", Arrays.asList(IntegrStatusEnum.SUCCESS.getCode(), IntegrStatusEnum.WITHDRAWFAIL.getCode()));
    }
}
