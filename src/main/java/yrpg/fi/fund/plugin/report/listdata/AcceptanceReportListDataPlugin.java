/*
 * Builds the bank acceptance report. query reads the company, bank and maturity-date filters, then
 * loads ledger entry rows with billstatus C narrowed by them. It left-joins acceptance detail rows
 * on bill number and entry sequence, then left-joins discount rows on detail number and sequence.
 * Because both joins are left joins, every ledger row stays in the result even without details or
 * discounts, and the missing columns come out empty.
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

public class AcceptanceReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object customParam) throws Throwable {

		// 初始化参数（公司、银行、到期日期）
		long companyId = 0;
		long bankId = 0;
		Date maturityDate = null;

		// 提取报表过滤条件
		List<FilterItemInfo> filters = reportQueryParam.getFilter().getFilterItems();
		for (FilterItemInfo filterItem : filters) {
			// Unknown property names are ignored. A null value leaves the id at 0, which later
			// means no company or bank condition. A non-null value is cast to Long or Date.
			switch (filterItem.getPropName()) {

				case "yrpg_company_f.id":
					companyId = filterItem.getValue() == null ? 0 : (Long) filterItem.getValue();
					break;
				case "yrpg_bank_f.id":
					bankId = filterItem.getValue() == null ? 0 : (Long) filterItem.getValue();
					break;
				case "yrpg_maturitydate_f":
					maturityDate = filterItem.getValue() == null ? null : (Date) filterItem.getValue();
					break;
			}
		}

		Date endTime = null;
		if (null != maturityDate) {

			// The date is formatted, cut to its first 11 characters ("yyyy-MM-dd "), and given
			// 23:59:59. A maturity date of 09:30 on some day thus becomes 23:59:59 that day, so
			// bills ending any time that day pass the <= test.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String ending = sdf.format(maturityDate);
			ending = ending.substring(0, 11) + "23:59:59";
			endTime = DateUtils.getStrToDate("yyyy-MM-dd HH:mm:ss", ending);
		}

		// 设置银行承兑汇票查询过滤条件
		QFilter companyFilter = new QFilter("1", "=", 1);
		QFilter bankFilter = new QFilter("1", "=", 1);
		QFilter maturityFilter = new QFilter("1", "=", 1);
		QFilter statusFilter = new QFilter("billstatus", "=", "C");

		if (0 != companyId) {

			// The company, bank and date conditions compare entry-level fields of the ledger, not
			// header fields.
			companyFilter = new QFilter("entryentity.yrpg_company_e", "=", companyId);
		}
		if (0 != bankId) {

			bankFilter = new QFilter("entryentity.yrpg_bank_e", "=", bankId);
		}
		if (null != endTime) {

			maturityFilter = new QFilter("entryentity.yrpg_billenddate", "<=", endTime);
		}

		// 查询银行承兑汇票台账数据
		// 查询字段：台账单号、创建人、申请原因、创建时间、序号、单据状态、公司、付款银行、币种、票据金额、票据到期日、期望利率
		String acceptanceFields = "id, "
				+ "billno as yrpg_billno, "
				+ "creator as yrpg_creator, "
				+ "yrpg_applyreason, "
				+ "createtime as yrpg_createtime, "
				+ "entryentity.seq as yrpg_seq, "
				+ "billstatus as yrpg_billstatus, "
				+ "entryentity.yrpg_company_e as yrpg_company, "
				+ "entryentity.yrpg_bank_e as yrpg_bank, "
				+ "entryentity.yrpg_currency as yrpg_currency, "
				+ "entryentity.yrpg_billamount as yrpg_billamount, "
				+ "entryentity.yrpg_commission as yrpg_commission,"
				+ "entryentity.yrpg_billenddate as yrpg_billenddate, "
				+ "entryentity.yrpg_expectrate as yrpg_expectrate, "
				+ "entryentity.yrpg_isdiscount as yrpg_isdiscount";
		// Entry fields such as entryentity.seq are selected, so rows are per ledger entry. The
		// entry sequence, renamed yrpg_seq, is one of the two join keys below.
		DataSet acceptanceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"yrpg_bankacceptance",
				acceptanceFields,
				new QFilter[] { companyFilter, bankFilter, maturityFilter, statusFilter },
				null);

		// 查询银行承兑汇票明细数据
		// 设置明细查询条件
		QFilter detailsStatusFilter = new QFilter("billstatus", "!=", "A");
		// 查询字段：明细单号、主体公司、主体账号、明细票据号、票据类型、票据金额、出票日期、票据到期日期、是否转贴现、起始区间、终止区间、状态、是否转让、业务类型
		String detailsFields = "billno as yrpg_detailsno, "
				+ "yrpg_companyname, "
				+ "yrpg_account, "
				+ "yrpg_billno as yrpg_detailsbillno, "
				+ "yrpg_billtype, "
				+ "yrpg_billamount as yrpg_detailsamount, "
				+ "yrpg_draftdate, "
				+ "yrpg_maturitydate, "
				+ "yrpg_issubcontract, "
				+ "yrpg_startinterval, "
				+ "yrpg_endinterval, "
				+ "yrpg_status, "
				+ "yrpg_istransfer, "
				+ "yrpg_businesstype, "
				+ "yrpg_remark, "
				+ "yrpg_drawername, "
				+ "yrpg_drawerbankname, "
				+ "yrpg_drawerbankno, "
				+ "yrpg_acceptor, "
				+ "yrpg_acceptoraccount, "
				+ "yrpg_acceptoropenbankno, "
				+ "yrpg_acceptoropenbankname, "
				+ "yrpg_acceptancedate, "
				+ "yrpg_payeecompanyname, "
				+ "yrpg_payeeaccount, "
				+ "yrpg_payeebankno, "
				+ "yrpg_payeebankname, "
				+ "yrpg_priorendorser, "
				+ "yrpg_contractno, "
				+ "yrpg_isfreeze, "
				+ "yrpg_billsource, "
				+ "yrpg_sourceid, "
				+ "yrpg_seq as seq, "
				+ "yrpg_sourceno";
		// Details are filtered only by billstatus other than A, not by company, bank or date. Rows
		// that match no ledger entry drop out in the left join. yrpg_seq is renamed seq so it does
		// not clash with the ledger's yrpg_seq.
		DataSet detailsDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"yrpg_acceptancedetails",
				detailsFields,
				detailsStatusFilter.toArray(),
				null);

		// 查询银行承兑汇票贴现数据
		String discountFields = "yrpg_discountdetails.yrpg_detailsno, "
				+ "yrpg_discountdetails.yrpg_seq, "
				+ "yrpg_discountdetails.yrpg_discountrate as yrpg_discountrate, "
				+ "yrpg_discountdetails.yrpg_discountamount as yrpg_discountamount";
		// Discount rows are loaded with no filter. Their first two columns keep their dotted
		// names, and the second join refers to them by those names.
		DataSet discountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"yrpg_acceptancediscount",
				discountFields,
				null,
				null);

		// 进行左连接(台账基本信息左连接明细)
		String[] joinFields = new String[] { "id", "yrpg_creator", "yrpg_applyreason", "yrpg_createtime",
				"yrpg_seq", "yrpg_detailsno", "yrpg_billno", "yrpg_billstatus", "yrpg_company",
				"yrpg_bank", "yrpg_currency", "yrpg_billamount", "yrpg_commission",
				"yrpg_billenddate", "yrpg_expectrate", "yrpg_isdiscount", "yrpg_companyname",
				"yrpg_account", "yrpg_detailsbillno", "yrpg_billtype", "yrpg_detailsamount",
				"yrpg_draftdate", "yrpg_maturitydate", "yrpg_issubcontract", "yrpg_startinterval",
				"yrpg_endinterval", "yrpg_status", "yrpg_istransfer", "yrpg_businesstype",
				"yrpg_remark", "yrpg_drawername", "yrpg_drawerbankname", "yrpg_drawerbankno",
				"yrpg_acceptor", "yrpg_acceptoraccount", "yrpg_acceptoropenbankno",
				"yrpg_acceptoropenbankname", "yrpg_acceptancedate", "yrpg_payeecompanyname",
				"yrpg_payeeaccount", "yrpg_payeebankno", "yrpg_payeebankname", "yrpg_priorendorser",
				"yrpg_contractno", "yrpg_isfreeze", "yrpg_billsource" };
		// A ledger row matches details whose yrpg_sourceno equals its bill number and whose seq
		// equals its entry sequence. Several matching details yield several output rows. No match
		// leaves the detail columns null.
		DataSet detailsJoinDataSet = acceptanceDataSet.leftJoin(detailsDataSet)
				.on("yrpg_billno", "yrpg_sourceno")
				.on("yrpg_seq", "seq")
				.select(joinFields)
				.finish();

		// 进行左连接(左连接后的主体表左连接贴现)
		joinFields = new String[] { "id", "yrpg_creator", "yrpg_applyreason", "yrpg_createtime",
				"yrpg_seq", "yrpg_detailsno", "yrpg_billno", "yrpg_billstatus", "yrpg_company",
				"yrpg_bank", "yrpg_currency", "yrpg_billamount", "yrpg_commission",
				"yrpg_billenddate", "yrpg_expectrate", "yrpg_isdiscount", "yrpg_companyname",
				"yrpg_account", "yrpg_detailsbillno", "yrpg_billtype", "yrpg_detailsamount",
				"yrpg_draftdate", "yrpg_maturitydate", "yrpg_issubcontract", "yrpg_startinterval",
				"yrpg_endinterval", "yrpg_status", "yrpg_istransfer", "yrpg_businesstype",
				"yrpg_remark", "yrpg_drawername", "yrpg_drawerbankname", "yrpg_drawerbankno",
				"yrpg_acceptor", "yrpg_acceptoraccount", "yrpg_acceptoropenbankno",
				"yrpg_acceptoropenbankname", "yrpg_acceptancedate", "yrpg_payeecompanyname",
				"yrpg_payeeaccount", "yrpg_payeebankno", "yrpg_payeebankname", "yrpg_priorendorser",
				"yrpg_contractno", "yrpg_isfreeze", "yrpg_billsource", "yrpg_discountrate", "yrpg_discountamount" };
		// The discount rate and amount are matched by detail number and by the ledger entry
		// sequence carried over from the first join. A detail with several discount rows is
		// repeated once per discount row.
		return detailsJoinDataSet.leftJoin(discountDataSet)
				.on("yrpg_detailsno", "yrpg_discountdetails.yrpg_detailsno")
				.on("yrpg_seq", "yrpg_discountdetails.yrpg_seq")
				.select(joinFields)
				.finish();
	}

}
