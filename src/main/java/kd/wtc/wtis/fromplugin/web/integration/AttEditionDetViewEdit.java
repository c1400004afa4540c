/*
 * Fills the detail grid for one task detail and attendance file with records from
 * wtis_payattdatainfo. initialize hides the status and reason columns for summary details.
 * beforeBindData builds a filter from the form parameters and narrows it with the current user's
 * data-permission rule and a page-specific status condition. It then queries the records sorted by
 * attendance item and own date and copies each record into one entryentity row. Reference fields
 * are copied as ids only when present, the failure reason becomes readable text, and the primary
 * flag becomes a localized label.
 */
package kd.wtc.wtis.fromplugin.web.integration;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.auth.IWTCDataPermissionService;
import kd.wtc.wtbs.business.auth.WTCDataPermissionServiceImpl;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtis.business.web.helper.BizDataFailStatusEnum;
import kd.wtc.wtis.common.constants.SeeAttDataConstants;

/**
 * 转换版明细
 *
 */
public final class AttEditionDetViewEdit extends HRDynamicFormBasePlugin implements SeeAttDataConstants {

    private static final Log LOG = LogFactory.getLog(AttEditionDetViewEdit.class);

    @Override
    public void initialize() {
        super.initialize();
        String isSumDetail = (String) getView().getFormShowParameter().getCustomParam("issumdetail");
        // Only an issumdetail value of "1" hides integrstatus and abnreason; any other value
        // leaves both columns shown.
        if (WTCStringUtils.equals(isSumDetail, "1")) {
            getView().setVisible(false, "integrstatus", "abnreason");
        }

    }

    @Override
    public void beforeBindData(final EventObject eventObject) {
        super.beforeBindData(eventObject);
        //主明细
        Long taskDetailId = (Long) getView().getFormShowParameter().getCustomParam("taskDetailId");
        //考勤档案boid
        Long attfileboid = (Long) getView().getFormShowParameter().getCustomParam("attfileboid");
        //页面标识
        String showPageId = (String) getView().getFormShowParameter().getCustomParam("showpageid");
        String tabPageId = (String) getView().getFormShowParameter().getCustomParam("tabPageId");

        // taskDetailId and attfileboid restrict the query to one task detail and one attendance
        // file base.
        QFilter qFilter = new QFilter("taskdetail", "=", taskDetailId);
        qFilter.and(new QFilter("attfilebase", "=", attfileboid));

        long currUserId = RequestContext.get().getCurrUserId();
        IWTCDataPermissionService permissionService = WTCDataPermissionServiceImpl.getInstance();
        // Data-permission filter for the current user on wtis_payattdatainfo, applied through the
        // attfile.org field, so records of organisations outside the user's rule are dropped from
        // the grid.
        QFilter dataQFilter = permissionService.getDataRule(currUserId, "wtte", "wtis_payattdatainfo", "attfile.org", "47150e89000000ac", Collections.emptyMap());

        LOG.info("AttEditionDetViewEdit.beforeBindData.dataQFilter:{}", dataQFilter);
        qFilter.and(dataQFilter);
        // wtis_atteditiondetview shows only records with generstatus "1", and
        // wtis_attediintdetview shows only integrstatus "3" records on its failbilllistap tab;
        // every other page or tab adds no status condition.
        if ("wtis_atteditiondetview".equals(showPageId)) {
            qFilter.and(new QFilter("generstatus", "=", "1"));
        } else if ("wtis_attediintdetview".equals(showPageId) && "failbilllistap".equals(tabPageId)) {
            qFilter.and(new QFilter("integrstatus", "=", "3"));
        }

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtis_payattdatainfo");

        // Sorting by attendance item id and then own date fixes the order of rows in the grid.
        DynamicObject[] queryDynObj = hrBaseServiceHelper.query("integrstatus,attperiodentry.name,attfilebase,attfile,attitem,abnreason," +
                        "perperiodbegindate,perperiodenddate,owndate,sealopertime,datasource," +
                        "departmentvid,affiliateadminorgvid,companyvid,positionvid,jobvid,assignment,empposorgrel,isprimary",
                new QFilter[]{qFilter}, "attitem.id,owndate");

        // With no matching records the grid stays empty and no rows are created.
        if (queryDynObj.length == 0) {
            return;
        }

        // All rows are created in one call first, so row index i lines up with queryDynObj[i] in
        // every setValue below.
        getView().getModel().batchCreateNewEntryRow("entryentity", queryDynObj.length);
        for (int i = 0; i < queryDynObj.length; i++) {
            // atteditiondet keeps the source record id so each grid row refers back to its
            // wtis_payattdatainfo record.
            getView().getModel().setValue("atteditiondet", queryDynObj[i].getLong("id"), i);

            // The grid's attfilebase column takes the id of the record's attfile reference, not
            // its attfilebase field, and it is left at its default when attfile is absent.
            if (queryDynObj[i].getDynamicObject("attfile") != null) {
                getView().getModel().setValue("attfilebase", queryDynObj[i].getLong("attfile.id"), i);
            }

            if (queryDynObj[i].getDynamicObject("attitem") != null) {
                getView().getModel().setValue("attitem", queryDynObj[i].getLong("attitem.id"), i);
            }

            String abnReason = queryDynObj[i].getString("abnreason");
            String attPeriodEntryName = queryDynObj[i].getString("attperiodentry.name");
            // The stored reason code is turned into display text by BizDataFailStatusEnum, which
            // is also given the attendance period entry name.
            getView().getModel().setValue("abnreason", BizDataFailStatusEnum.getDesc(abnReason, attPeriodEntryName), i);

            getView().getModel().setValue("integrstatus", queryDynObj[i].getString("integrstatus"), i);
            getView().getModel().setValue("perperiodbegindate", queryDynObj[i].getDate("perperiodbegindate"), i);
            getView().getModel().setValue("perperiodenddate", queryDynObj[i].getDate("perperiodenddate"), i);
            getView().getModel().setValue("owndate", queryDynObj[i].getDate("owndate"), i);
            getView().getModel().setValue("sealopertime", queryDynObj[i].getDate("sealopertime"), i);
            getView().getModel().setValue("datasource", queryDynObj[i].getString("datasource"), i);

            // The same pattern as above applies to each version and assignment reference: the id
            // is copied only when the reference is present, so absent ones leave the cell empty.
            if (queryDynObj[i].getDynamicObject("departmentvid") != null) {
                getView().getModel().setValue("departmentvid", queryDynObj[i].getLong("departmentvid.id"), i);
            }

            if (queryDynObj[i].getDynamicObject("affiliateadminorgvid") != null) {
                getView().getModel().setValue("affiliateadminorgvid", queryDynObj[i].getLong("affiliateadminorgvid.id"), i);
            }

            if (queryDynObj[i].getDynamicObject("companyvid") != null) {
                getView().getModel().setValue("companyvid", queryDynObj[i].getLong("companyvid.id"), i);
            }

            if (queryDynObj[i].getDynamicObject("positionvid") != null) {
                getView().getModel().setValue("positionvid", queryDynObj[i].getLong("positionvid.id"), i);
            }

            if (queryDynObj[i].getDynamicObject("jobvid") != null) {
                getView().getModel().setValue("jobvid", queryDynObj[i].getLong("jobvid.id"), i);
            }

            if (queryDynObj[i].getDynamicObject("assignment") != null) {
                getView().getModel().setValue("assignment", queryDynObj[i].getLong("assignment.id"), i);
            }

            if (queryDynObj[i].getDynamicObject("empposorgrel") != null) {
                getView().getModel().setValue("empposorgrel", queryDynObj[i].getLong("empposorgrel.id"), i);
            }

            boolean isPrimary = queryDynObj[i].getBoolean("isprimary");
            // isprimary is shown as a localized text label (是 or 否) rather than as a boolean
            // value.
            String isPrimaryValue = isPrimary ? ResManager.loadKDString("是", "AttEditionDetViewEdit_0", "wtc-wtis-formplugin", new Object[0]) : ResManager.loadKDString("否", "AttEditionDetViewEdit_1", "wtc-wtis-formplugin", new Object[0]);
            getView().getModel().setValue("isprimary", isPrimaryValue, i);
        }
    }


}
