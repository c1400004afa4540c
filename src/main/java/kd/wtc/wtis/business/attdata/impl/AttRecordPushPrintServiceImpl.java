/*
 * Export service for the push task page (flag "1"). It reuses the summary export's item columns
 * and changes only which flag it handles and the file name suffix.
 */
package kd.wtc.wtis.business.attdata.impl;

import kd.bos.dataentity.resource.ResManager;

/**
 * 集成看板导出：按考勤项目补充所选人员的数据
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
}
