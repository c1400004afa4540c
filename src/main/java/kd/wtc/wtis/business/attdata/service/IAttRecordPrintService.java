package kd.wtc.wtis.business.attdata.service;

import java.io.File;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeExportFileEvent;

/**
 * 考勤记录导出：按考勤项目补充人员数据
 */
public interface IAttRecordPrintService {

    /**
     * Whether this service handles the export of a page with the given isPushTaskPrint flag.
     */
    boolean suppose(String isPushTaskPrint);

    void setFileName(BeforeExportFileEvent event, String taskNumber);

    /**
     * Adds one column per attendance item to the exported file.
     */
    void print(File file, List<String> itemNames, List<Long> attItemIds, IFormView view);
}
