// Stand-in of the host platform's form view for the plug-ins that drive a page.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares the page calls a plug-in makes: reaching the model, cache, controls and views, running
 * operations, opening or closing forms, and showing messages.
 */
public interface IFormView {
    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getView(String pageId);

    String getPageId();

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void setVisible(Boolean visible, String... keys);
}
