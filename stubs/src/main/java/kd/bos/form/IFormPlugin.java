// Stand-in of the host platform's form plug-in interface for the code that calls back into a plug-in.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    IFormView getView();

    void closedCallBack(ClosedCallBackEvent e);

    void confirmCallBack(MessageBoxClosedEvent e);
}
