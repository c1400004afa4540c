/*
 * Adds attendance item columns to an exported Excel file of task persons. print reads the task id
 * from the view's custom parameter and sums the task's data values per employee number and item
 * through personValues. It then reopens the exported workbook, appends one header cell per item
 * name after the existing header and fills each person row. The result is written back to the same
 * file. suppose splits the work by page flag: this class takes any flag but "1", including null,
 * and the push subclass takes "1".
 */
package kd.wtc.wtis.business.attdata.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtis.business.attdata.service.IAttRecordPrintService;
import kd.wtc.wtis.common.constants.AttDataIntegrateConstants;

/**
 * 生成看板导出：每个考勤项目一列，填入人员在该任务中的数据合计
 */
public class AttRecordSummaryPrintServiceImpl implements IAttRecordPrintService {

    /** The exported column that names the person of a row. */
    private static final String PERSON_COLUMN = "attfileboid.empnumber";

    @Override
    public boolean suppose(String isPushTaskPrint) {
        return !"1".equals(isPushTaskPrint);
    }

    @Override
    public void setFileName(BeforeExportFileEvent event, String taskNumber) {
        // For example, task number T01 gives "T01_" followed by the localized suffix.
        event.setFileName(taskNumber + "_" + fileSuffix());
    }

    /**
     * Subclasses override only this to change the suffix.
     */
    protected String fileSuffix() {
        return ResManager.loadKDString("考勤数据汇总", "AttRecordSummaryPrintServiceImpl_0", AttDataPushServiceImpl.PROJECT);
    }

    @Override
    public void print(File file, List<String> itemNames, List<Long> attItemIds, IFormView view) {
        // values is keyed by employee number text, matched later against the exported person
        // cells.
        Map<String, Map<Long, BigDecimal>> values = personValues((Long) view.getFormShowParameter().getCustomParam("taskid"));
        try (InputStream in = new FileInputStream(file); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            fill(workbook.getSheetAt(0), itemNames, attItemIds, values);
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
        } catch (IOException e) {
            // The IOException is rethrown unchecked, which keeps the interface method free of
            // checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    private static void fill(Sheet sheet, List<String> itemNames, List<Long> attItemIds, Map<String, Map<Long, BigDecimal>> values) {
        Row header = sheet.getRow(0);
        // An export without a header row is left unchanged.
        if (header == null) {
            return;
        }
        DataFormatter formatter = new DataFormatter();
        int personCol = -1;
        // Finds the person column by its header text. If the text appears twice, the last match
        // wins.
        for (Cell cell : header) {
            if (PERSON_COLUMN.equals(formatter.formatCellValue(cell))) {
                personCol = cell.getColumnIndex();
            }
        }
        // getLastCellNum is -1 for a row without cells, so the max keeps first at 0. For a header
        // with 4 cells, items go to columns 4, 5, and so on.
        int first = Math.max(header.getLastCellNum(), 0);
        for (int i = 0; i < itemNames.size(); i++) {
            // Names and ids are aligned by index, so item i's name and its values share column
            // first + i.
            header.createCell(first + i).setCellValue(itemNames.get(i));
        }
        // Without a person column the item headers are still added, but no values are filled.
        for (int r = 1; personCol >= 0 && r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            // Person cells are compared as displayed text, so a number cell matches the map only
            // in its formatted form.
            Map<Long, BigDecimal> person = row == null ? null : values.get(formatter.formatCellValue(row.getCell(personCol)));
            for (int i = 0; person != null && i < attItemIds.size(); i++) {
                BigDecimal value = person.get(attItemIds.get(i));
                if (value != null) {
                    // Values are written as double. An item with no value for the person leaves
                    // its cell absent.
                    row.createCell(first + i).setCellValue(value.doubleValue());
                }
            }
        }
    }

    /**
     * Sum of the data values per employee number and attendance item of the task's successful persons.
     */
    private Map<String, Map<Long, BigDecimal>> personValues(Long taskId) {
        // Only details with generstatus GENSTATU_ONE are read. Two details with the same employee
        // number share one inner map.
        Map<Long, String> personByDetail = new HashMap<>(16);
        for (DynamicObject detail : new HRBaseServiceHelper(AttDataPushServiceImpl.DETAIL).loadDynamicObjectArray(new QFilter[]{
                new QFilter("taskid", "=", taskId), new QFilter("generstatus", "=", AttDataIntegrateConstants.GENSTATU_ONE)})) {
            personByDetail.put(detail.getLong("id"), detail.getString("attfileboid.empnumber"));
        }
        Map<String, Map<Long, BigDecimal>> values = new HashMap<>(16);
        // With no such detail, the data query is skipped and every row stays empty.
        if (personByDetail.isEmpty()) {
            return values;
        }
        for (DynamicObject data : new HRBaseServiceHelper(AttDataPushServiceImpl.DATA).loadDynamicObjectArray(
                new QFilter("taskdetail", "in", new ArrayList<>(personByDetail.keySet())).toArray())) {
            BigDecimal value = data.getBigDecimal("value");
            if (value != null) {
                // Rows with a null value are skipped. For example, values 8 and 4 of the same item
                // for one person give 12.
                values.computeIfAbsent(personByDetail.get(data.getLong("taskdetail")), key -> new HashMap<>(16))
                        .merge(data.getLong("attitem"), value, BigDecimal::add);
            }
        }
        return values;
    }
}
