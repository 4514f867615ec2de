/*
 * Scheduled task that rebuilds today's rate data: it deletes the current date's data, then runs
 * RateCalculateUtils.rateCalculate for the same instant with the task's class name and no other
 * filters.
 */
package yrpg.fi.fund.plugin.other;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.sdk.plugin.Plugin;

import yrpg.fi.fund.common.utils.RateCalculateUtils;

public class RateCalculateTask extends AbstractTask implements Plugin {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		Date now = new Date();

		// 删除当前日期的数据
		RateCalculateUtils.deleteData(now, now, null, null);

		// 进行利率计算
		RateCalculateUtils.rateCalculate(null, null, null, "",
				now, this.getClass().getName(), null);
	}

}
