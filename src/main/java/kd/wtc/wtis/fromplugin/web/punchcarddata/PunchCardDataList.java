/*
 * After a successful manual-sync operation on the list, shows a localized success notice and then
 * refreshes the view. Every other operation only gets the base class handling.
 */
package kd.wtc.wtis.fromplugin.web.punchcarddata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class PunchCardDataList extends HRDataBaseList {
    private static final String KEY_MANUALSYN = "manualsyn";
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The key match ignores case. A failed sync gets no notice here.
        if (KEY_MANUALSYN.equalsIgnoreCase(operateKey)) {
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("手动同步成功。", "PunchCardDataList_2", "wtc-wtis-fromplugin", new Object[0]));
                // Runs only after the notice, so the list reloads once the sync has succeeded.
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
