/*
 * Form plugin for a current-rate change application that sets defaults on new documents and keeps
 * entry-row fields in step with the rate type and opening bank. On creation it takes the creating
 * organisation from the first department entry of the creator's user record, and the main
 * organisation from the request context's org id. Each new entryentity row starts with its
 * increment limit locked. Changing a row's rate type sets that row's end time and locks or unlocks
 * its increment limit, and changing its opening bank copies the bank's name into the same row.
 */
package yrpg.fi.fund.plugin.form;

import com.kingdee.bos.qing.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.plugin.Plugin;

/**
 * @title: 活期利率变更申请单界面插件
 */
public class FundRateChangeApplyFormPlugin extends AbstractFormPlugin implements Plugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 设置字段默认值
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		if (null != creator) {
			// The full user record is loaded to reach its department entries; with several entries
			// only the first one's dpt becomes the default, and with none the field is left
			// unchanged.
			DynamicObject user = BusinessDataServiceHelper.loadSingle(creator.getPkValue(), "bos_user");
			DynamicObjectCollection dptEntities = user.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isNotEmpty(dptEntities)) {
				DynamicObject dpt = dptEntities.get(0).getDynamicObject("dpt");
				this.getModel().setValue("yrpg_createorg", dpt);
			}
		}

		// 根据当前创建人所在组织作为默认值
		long userOrgId = RequestContext.get().getOrgId();
		// The org default comes from the current request's org id, whether or not the creator
		// branch above ran.
		DynamicObject userOrg = BusinessDataServiceHelper.loadSingle(userOrgId, "bos_org");
		if (null != userOrg) {
			this.getModel().setValue("org", userOrg);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);

		// Only the first added row is read, so when one event adds several rows, the others keep
		// their default editability.
		int rowIndex = e.getRowDataEntities()[0].getRowIndex();
		String entityName = e.getRowDataEntities()[0].getDataEntity().getDataEntityType().getName();
		if (StringUtils.equals("entryentity", entityName)) {
			// 新增行时递增限额默认不可编辑
			this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "yrpg_incrementlimit" });
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// 如果是利率类型
		if (StringUtils.equals("yrpg_ratetype", name)) {
			ChangeData changeData = e.getChangeSet()[0];
			// A cleared value becomes the string 'null', which matches no branch, so the end time
			// and lock state stay as they were.
			String type = String.valueOf(changeData.getNewValue()); // 下拉字段，获取值：A、B、C、D
			// 根据选择的利率类型，设置结束日期和递增限额的是否可编辑
			if (StringUtils.equals("A", type) || StringUtils.equals("B", type)) {
				// 如果是固定利率，结束日期设置为 9999-12-31 23:59:59，递增限额不可编辑
				Date date = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", "9999-12-31 23:59:59");
				// A and B share the far-future end time; passing the row index limits both the
				// value and the lock to the changed row.
				this.getModel().setValue("yrpg_endtime", date, changeData.getRowIndex());
				this.getView().setEnable(Boolean.FALSE, changeData.getRowIndex(), new String[] { "yrpg_incrementlimit" });

			} else if (StringUtils.equals("C", type)) {
				// 如果是每日变动，结束时间默认月末，递增限额不可编辑
				Date lastDayInMonth = getLastDayInMonth(new Date());
				// C and D both end on the last day of the current month and differ only in whether
				// the increment limit is enabled.
				this.getModel().setValue("yrpg_endtime", lastDayInMonth, changeData.getRowIndex());
				this.getView().setEnable(Boolean.FALSE, changeData.getRowIndex(), new String[] { "yrpg_incrementlimit" });

			} else if (StringUtils.equals("D", type)) {
				// 如果是每日按约定上涨，结束时间默认月末，递增限额可编辑
				Date lastDayInMonth = getLastDayInMonth(new Date());
				this.getModel().setValue("yrpg_endtime", lastDayInMonth, changeData.getRowIndex());
				this.getView().setEnable(Boolean.TRUE, changeData.getRowIndex(), new String[] { "yrpg_incrementlimit" });

			}
		} else if (StringUtils.equals("yrpg_openbank", name)) {
			ChangeData changeData = e.getChangeSet()[0];
			DynamicObject openBank = (DynamicObject) changeData.getNewValue();
			if (null != openBank) {
				DynamicObject bankName = openBank.getDynamicObject("yrpg_bankname");
				this.getModel().setValue("yrpg_bankname", bankName, changeData.getRowIndex());
			} else {
				// Clearing the opening bank also clears the copied bank name, so the row does not
				// keep an old value.
				this.getModel().setValue("yrpg_bankname", null, changeData.getRowIndex());
			}

		}

	}

	/**
	 * Builds the month's last moment as text: the first eight formatted characters keep
	 * 'yyyy-MM-', then the actual maximum day of the month and 23:59:59 are appended, so a
	 * February date in a leap year ends on day 29.
	 */
	private Date getLastDayInMonth(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 获取日历实例
		Calendar calendar = Calendar.getInstance();
		// 设置为传入日期
		calendar.setTime(date);
		// 获取当月的最后一天
		int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// 格式化日期
		String lastDateStr = sdf.format(date).substring(0, 8) + actualMaximum + " 23:59:59";
		return DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", lastDateStr);
	}

}
