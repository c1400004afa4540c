package kd.wtc.wtis.business.attdata.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormPlugin;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 考勤数据推送 / 撤回服务
 */
public interface IAttDataPushService {

    /**
     * Starts the action for the given tasks (and only the given persons when attFileBoIds is not null).
     */
    void dispatch(IFormPlugin plugin, DynamicObject[] tasks, List<Long> attFileBoIds);

    /**
     * Handles the close callbacks of the service's own pages; other action ids are ignored.
     */
    void closeBack(IFormPlugin plugin, ClosedCallBackEvent event);
}
