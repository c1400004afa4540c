/*
 * When the dialog's "ok" operation finishes, reads the chosen pushtype value from the current data
 * entity, returns it to the parent view, and then closes this dialog.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class AttDataPushTypePlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("ok".equals(afterDoOperationEventArgs.getOperateKey())) {
            String pushType = this.getModel().getDataEntity(true).getString("pushtype");
            this.getView().returnDataToParent(pushType);
            this.getView().close();
        }
    }
}
