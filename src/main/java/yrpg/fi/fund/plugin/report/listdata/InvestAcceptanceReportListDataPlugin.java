/*
 * Builds the report linking investment-financing bills to bank acceptance bills. query reads the
 * company, bank and maturity-date filters. It loads investment-financing rows with billstatus C,
 * narrowed by company and open bank, and acceptance entries with billstatus other than A, narrowed
 * by maturity date. It then left-joins them on acceptance number and sequence. The date narrows
 * only the acceptance side, so investment rows whose acceptance ends later still appear, with
 * empty acceptance columns.
 */
package yrpg.fi.fund.plugin.report.listdata;

import com.kingdee.bos.qing.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class InvestAcceptanceReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object customParam) throws Throwable {

		// 初始化参数（公司、银行、到期日期）
		long companyId = 0;
		long bankId = 0;
		Date maturityDate = null;

		// 提取报表过滤条件
		List<FilterItemInfo> filters = reportQueryParam.getFilter().getFilterItems();
		for (FilterItemInfo filterItem : filters) {
			// A null filter value leaves the id at 0 or the date at null, which later means no
			// condition. A non-null value is cast to Long or Date.
			switch (filterItem.getPropName()) {

				case "yrpg_company_f.id":
					companyId = (filterItem.getValue() == null ? 0 : (Long) filterItem.getValue());
					break;
				case "yrpg_bank_f.id":
					bankId = (filterItem.getValue() == null ? 0 : (Long) filterItem.getValue());
					break;
				case "yrpg_maturitydate_f":
					maturityDate = filterItem.getValue() == null ? null : (Date) filterItem.getValue();
					break;
			}
		}

		Date endTime = null;
		if (null != maturityDate) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String ending = sdf.format(maturityDate);
			// Keeps "yyyy-MM-dd " from the formatted date and sets the time to 23:59:59, so a date
			// chosen at any hour covers the whole day in the <= comparison.
			ending = ending.substring(0, 11) + "23:59:59";
			endTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", ending);
		}

		// 设置查询过滤条件
		QFilter companyFilter = new QFilter("1", "=", 1);
		QFilter bankFilter = new QFilter("1", "=", 1);
		QFilter maturityFilter = new QFilter("1", "=", 1);
		QFilter statusFilter = new QFilter("billstatus", "=", "C");
		// statusFilter is applied only to the investment query and onwayFilter only to the
		// acceptance query.
		QFilter onwayFilter = new QFilter("billstatus", "!=", "A");

		if (0 != companyId) {

			// The company and bank conditions test the ids of entry-level fields, yrpg_company and
			// yrpg_openbank.
			companyFilter = new QFilter("entryentity.yrpg_company.id", "=", companyId);
		}
		if (0 != bankId) {

			bankFilter = new QFilter("entryentity.yrpg_openbank.id", "=", bankId);
		}
		if (null != endTime) {

			maturityFilter = new QFilter("entryentity.yrpg_billenddate", "<=", endTime);
		}

		// 查询投融资台账
		String investFields = "id, "
				+ "billno as yrpg_billno, "
				+ "yrpg_title as yrpg_billname, "
				+ "billstatus as yrpg_billstatus, "
				+ "creator as yrpg_creator, "
				+ "createtime as yrpg_createtime, "
				+ "yrpg_apply_reason2 as yrpg_apply_reason, "
				+ "yrpg_apply_type, "
				+ "yrpg_invest_sort, "
				+ "entryentity.seq as yrpg_seq, "
				+ "entryentity.yrpg_company as yrpg_company, "
				+ "entryentity.yrpg_coopera_bank as yrpg_coopera_bank, "
				+ "entryentity.yrpg_openbank as yrpg_openbank, "
				+ "entryentity.yrpg_product_name as yrpg_product_name, "
				+ "entryentity.yrpg_currency as yrpg_currency, "
				+ "entryentity.yrpg_amount_deposited as yrpg_amount_deposited, "
				+ "entryentity.yrpg_deposit_date as yrpg_deposit_date, "
				+ "entryentity.yrpg_pledgedamount as yrpg_pledgedamount, "
				+ "entryentity.yrpg_surplusamount as yrpg_surplusamount, "
				+ "entryentity.yrpg_subentryentity.yrpg_acceptancenumber as accepnumber, "
				+ "entryentity.yrpg_subentryentity.yrpg_seq as accepseq, "
				+ "entryentity.yrpg_subentryentity.yrpg_useamount as accepamount";
		/* 参数：运行实体类名，实体编码，查询要返回的字段 */
		DataSet investRows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"yrpg_investment_financing",
				investFields,
				new QFilter[] { companyFilter, bankFilter, statusFilter },
				"createtime desc");

		// 查询银行承兑汇票台账
		String acceptanceFields = "billno as yrpg_accepnumber, "
				+ "yrpg_name as yrpg_accepname, "
				+ "billstatus as yrpg_accepstatus, "
				+ "creator as yrpg_accepcreator, "
				+ "createtime as yrpg_accepcreatetime, "
				+ "yrpg_investsort as yrpg_accepinvestsort, "
				+ "yrpg_needpledge, "
				+ "yrpg_applyreason as yrpg_accepapplyreason, "
				+ "entryentity.seq as yrpg_accepseq, "
				+ "entryentity.yrpg_billenddate as yrpg_billenddate, "
				+ "entryentity.yrpg_billamount as yrpg_billamount, "
				+ "entryentity.yrpg_expectrate as yrpg_expectrate, "
				+ "entryentity.yrpg_commission as yrpg_commission, "
				+ "entryentity.yrpg_iswriteoff as yrpg_iswriteoff, "
				+ "entryentity.yrpg_isdiscount as yrpg_isdiscount";
		// The investment query above reads sub-entry fields, so each of its rows carries
		// accepnumber and accepseq for one used acceptance, alongside the entry's own columns.
		// Both queries sort by creation time descending.
		DataSet acceptanceRows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"yrpg_bankacceptance",
				acceptanceFields,
				new QFilter[] { maturityFilter, onwayFilter },
				"createtime desc");

		// 进行左连接(投融资台账左连接银行承兑汇票台账)
		String[] joinFields = new String[] { "yrpg_billno", "yrpg_billname", "yrpg_billstatus", "yrpg_creator",
				"yrpg_createtime", "yrpg_apply_reason", "yrpg_apply_type", "yrpg_invest_sort",
				"yrpg_seq", "yrpg_company", "yrpg_coopera_bank", "yrpg_openbank",
				"yrpg_product_name", "yrpg_currency", "yrpg_amount_deposited", "yrpg_deposit_date",
				"yrpg_pledgedamount", "yrpg_surplusamount", "yrpg_accepnumber", "yrpg_accepname",
				"yrpg_accepstatus", "yrpg_accepcreator", "yrpg_accepcreatetime", "yrpg_accepinvestsort",
				"yrpg_needpledge", "yrpg_accepapplyreason", "yrpg_accepseq", "yrpg_billenddate",
				"yrpg_billamount", "yrpg_expectrate", "yrpg_commission", "yrpg_iswriteoff", "yrpg_isdiscount"
		};
		// Matches accepnumber and accepseq against the acceptance bill number and entry sequence.
		// The two keys and the investment id are not in joinFields, so they are left out of the
		// report's columns.
		return investRows.leftJoin(acceptanceRows)
				.on("accepnumber", "yrpg_accepnumber")
				.on("accepseq", "yrpg_accepseq")
				.select(joinFields)
				.finish();
	}

}
