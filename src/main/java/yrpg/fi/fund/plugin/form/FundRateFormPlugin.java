/*
 * Form plugin for interest-rate maintenance that sets defaults, shows or hides the increment limit
 * by rate type, bounds the start time and copies the bank name from the opening bank.
 * afterCreateNewData takes the creating organisation from the creator's first department and the
 * main organisation from the request context. afterBindData and setVisibleByRateType both show and
 * require the increment limit only for type D, and the latter also zeroes it for other types.
 * getLastMonth supplies the first moment of the previous month. It serves both as the start-time
 * picker's minimum and as the bound that validateStartTime enforces after each change.
 */
package yrpg.fi.fund.plugin.form;

import com.kingdee.bos.qing.util.DateUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.plugin.Plugin;

/**
 * @title: 利息利率维护界面插件
 */
public class FundRateFormPlugin extends AbstractFormPlugin implements Plugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 设置字段默认值
		DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
		if (null != creator) {
			DynamicObject user = BusinessDataServiceHelper.loadSingle(creator.getPkValue(), "bos_user");
			DynamicObjectCollection dptEntities = user.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isNotEmpty(dptEntities)) {
				DynamicObject dpt = dptEntities.get(0).getDynamicObject("dpt");
				this.getModel().setValue("yrpg_createorg", dpt);
			}
		}

		// 根据当前创建人所在组织作为默认值
		long userOrgId = RequestContext.get().getOrgId();
		DynamicObject userOrg = BusinessDataServiceHelper.loadSingle(userOrgId, "bos_org");
		if (null != userOrg) {
			this.getModel().setValue("org", userOrg);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		DecimalEdit incrementLimit = this.getControl("yrpg_incrementlimit");
		// 利率类型
		String rateType = String.valueOf(this.getModel().getValue("yrpg_ratetype"));

		// Runs on every bind, so a loaded type D document shows and requires the field; unlike the
		// change handler, this path does not reset the value for other types.
		if (StringUtils.equals("D", rateType)) {
			// 如果选择的是"每日按约定指定上涨"，显示递增限额字段，且递增限额为必填
			this.getView().setVisible(Boolean.TRUE, new String[] { "yrpg_incrementlimit" });
			incrementLimit.setMustInput(Boolean.TRUE);

		} else {
			// 如果选择的是"固定利率"或"每日变动",隐藏递增限额字段，且递增限额不必填
			this.getView().setVisible(Boolean.FALSE, new String[] { "yrpg_incrementlimit" });
			incrementLimit.setMustInput(Boolean.FALSE);
		}

		// 开始时间设置最小日期
		DateEdit startTime = this.getControl("yrpg_starttime");
		Date lastMonth = getLastMonth();
		// The same bound is checked again in validateStartTime whenever the start time changes.
		startTime.setMinDate(lastMonth);

	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Cases match field names; any other property falls to the empty default.
		switch (name) {
		case "yrpg_ratetype":
			this.setVisibleByRateType(name);
			break;
		case "yrpg_starttime":
			this.validateStartTime();
			break;
		case "yrpg_openbank":
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			if (null != newValue) {
				DynamicObject bankName = newValue.getDynamicObject("yrpg_bankname");
				// An opening bank without a bank name gives null, the same result as clearing the
				// bank itself.
				if (null != bankName) {
					this.getModel().setValue("yrpg_bankname", bankName);
				} else {
					this.getModel().setValue("yrpg_bankname", null);
				}
			} else {
				this.getModel().setValue("yrpg_bankname", null);
			}
			break;
		default:

		}
	}
	
	/**
	 * 根据利率类型设置递增限额是否显示及是否必填
	 */
	private void setVisibleByRateType(String propName) {
		DecimalEdit incrementLimit = this.getControl("yrpg_incrementlimit");
		// 利率类型
		String rateType = String.valueOf(this.getModel().getValue(propName));
		if (StringUtils.equals("D", rateType)) {
			// 如果选择的是"每日按约定指定上涨"，显示递增限额字段，且递增限额为必填
			this.getView().setVisible(Boolean.TRUE, new String[] { "yrpg_incrementlimit" });
			incrementLimit.setMustInput(Boolean.TRUE);
		} else {
			// 如果选择的是"固定利率"或"每日变动",隐藏递增限额字段，且递增限额设置为0
			this.getView().setVisible(Boolean.FALSE, new String[] { "yrpg_incrementlimit" });
			// Zeroing the hidden field means a limit entered under type D does not stay once
			// another type is chosen.
			this.getModel().setValue("yrpg_incrementlimit", BigDecimal.ZERO);
			incrementLimit.setMustInput(Boolean.FALSE);
		}

		// The refresh pushes the new value and the must-input flag to the control.
		this.getView().updateView("yrpg_incrementlimit");
	}

	/**
	 * 校验开始日期
	 */
	private void validateStartTime() {
		// 开始日期
		Date startTime = (Date) this.getModel().getValue("yrpg_starttime");
		if (null != startTime) {
			Date lastMonth = getLastMonth();
			// The bound itself is accepted: a start exactly at the first of last month at 00:00:00
			// is not before it.
			if (startTime.before(lastMonth)) {
				// 提示，并清空字段值
				this.getView().showErrorNotification("开始日期不能早于上一自然月的第一天，请修改！");
				// If clearing the value raises another change event, the null check above ends it
				// without a second notice.
				this.getModel().setValue("yrpg_starttime", null);
			}
		}
	}

	/**
	 * 获取上一个月第一天的日期
	 */
	private Date getLastMonth() {
		Calendar calendar = Calendar.getInstance();
		// Stepping back one month first and then forcing day 01 at midnight turns any day in March
		// into the first of February at 00:00:00; Calendar also carries January back into the
		// previous year's December.
		calendar.add(Calendar.MONTH, -1);// 获取上一个月
		Date lastMonth = calendar.getTime();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// substring(0, 8) keeps only 'yyyy-MM-', so just the year and month of the shifted date
		// survive.
		String format = sdf.format(lastMonth).substring(0, 8) + "01 00:00:00";
		return DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", format);
	}

}
