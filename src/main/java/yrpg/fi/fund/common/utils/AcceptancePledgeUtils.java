/*
 * Looks up investment-finance entries that match bank-acceptance entries by company and accepting
 * bank. Both methods reduce the input entries to one company–bank key each. They run one SQL query
 * per key on the fi route and gather every returned row into one list, grouped by key in hash-map
 * order. queryInvests uses each key's earliest bill end date as a floor for the due date and keeps
 * only rows with bill status C and a positive surplus amount. queryPledgedInvests joins
 * tk_yrpg_invest_finance_s and matches a given acceptance number instead.
 */
package yrpg.fi.fund.common.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AcceptancePledgeUtils {
    /**
     * Entries missing a company, a bank or an end date are skipped, so empty input, or input where
     * every entry is incomplete, gives an empty list. Within one key, rows come ordered by due
     * date, then bill number.
     */
    public static List<Row> queryInvests(DynamicObjectCollection entities, String algoKey) {
        Map<String, Date> uniqueElements = new HashMap<>();
        for (DynamicObject acceptEntity : entities) {
            // 银票-交易相关企业
            DynamicObject accCompany = acceptEntity.getDynamicObject("yrpg_company_e");
            // 银票-承兑行
            DynamicObject accBank = acceptEntity.getDynamicObject("yrpg_bank_e");
            // 银票-汇票到期日
            Date accEndDate = acceptEntity.getDate("yrpg_billenddate");
            if (null == accCompany || null == accBank || null == accEndDate) {
                continue;
            }
            // The two ids are joined with an underscore, then later split and parsed as longs, so
            // both must be numeric. For example, company 101 and bank 202 give 101_202.
            String key = accCompany.getPkValue() + "_" + accBank.getPkValue();
            if (uniqueElements.containsKey(key)) {
                Date date = uniqueElements.get(key);
                // Keeps the earliest end date per key. If entries ending on D2 and then D1 arrive,
                // with D1 earlier, D1 is kept, so the query returns investments due on or after
                // the first bill to mature.
                if (date.after(accEndDate)) {
                    uniqueElements.put(key, accEndDate);
                }
            } else {
                uniqueElements.put(key, accEndDate);
            }
        }
        List<Row> list = new ArrayList<>();

        for (Map.Entry<String, Date> entry : uniqueElements.entrySet()) {
            String[] keys = entry.getKey().split("_");
            Date endDate = entry.getValue();
            // The loaded objects only supply the primary keys that are bound into the query.
            DynamicObject company = BusinessDataServiceHelper.loadSingle(Long.parseLong(keys[0]), "yrpg_fund_company");
            DynamicObject bank = BusinessDataServiceHelper.loadSingle(Long.parseLong(keys[1]), "yrpg_fund_bank_addr");

            SqlBuilder sqlBuilder = new SqlBuilder();
            String fields = "tk_yrpg_invest_finance_fl.fseq, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_company, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_openbank, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_product_name, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_currency, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_amount_deposited, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_deposit_date, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_due_date, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_pledgedamount, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_surplusamount, " +
                    "tk_yrpg_invest_financing.fbillno, " +
                    "tk_yrpg_invest_financing.fk_yrpg_applicant, " +
                    "tk_yrpg_invest_financing.fk_yrpg_apply_type, " +
                    "tk_yrpg_invest_financing.fk_yrpg_invest_sort, " +
                    "tk_yrpg_invest_financing.fid, " +
                    "tk_yrpg_invest_finance_fl.fentryid";
            sqlBuilder.append("SELECT " + fields +
                    " FROM tk_yrpg_invest_finance_fl LEFT JOIN tk_yrpg_invest_financing " +
                    "ON tk_yrpg_invest_finance_fl.fid = tk_yrpg_invest_financing.fid WHERE", new Object[]{});
            // Column names are unqualified here. The three placeholders are bound in order to the
            // company id, the bank id and endDate.
            sqlBuilder.append("fk_yrpg_company = ? AND fk_yrpg_openbank = ? AND fk_yrpg_due_date >= ? AND fbillstatus = 'C' AND fk_yrpg_surplusamount > 0 ORDER BY fk_yrpg_due_date, fbillno asc"
                    , new Object[]{company.getPkValue(), bank.getPkValue(), endDate });
            // Rows are read from a copy of the result. Both data sets close when the block ends,
            // after every row has been added to the list.
            try (DataSet rows = DB.queryDataSet(algoKey, DBRoute.of("fi"), sqlBuilder); DataSet copy = rows.copy()) {
                for (Row row : copy) {
                    list.add(row);
                }
            }
        }
        return list;
    }

    /**
     * Uses the same key reduction as queryInvests, but the end date only serves to deduplicate
     * keys and is not part of the query. Rows are matched by billNo and ordered by entry id within
     * each key.
     */
    public static List<Row> queryPledgedInvests (String billNo, DynamicObjectCollection entities, String algoKey) {
        Map<String, Date> uniqueElements = new HashMap<>();
        for (DynamicObject acceptEntity : entities) {
            // 银票-交易相关企业
            DynamicObject accCompany = acceptEntity.getDynamicObject("yrpg_company_e");
            // 银票-承兑行
            DynamicObject accBank = acceptEntity.getDynamicObject("yrpg_bank_e");
            // 银票-汇票到期日
            Date accEndDate = acceptEntity.getDate("yrpg_billenddate");
            if (null == accCompany || null == accBank || null == accEndDate) {
                continue;
            }
            String key = accCompany.getPkValue() + "_" + accBank.getPkValue();
            if (uniqueElements.containsKey(key)) {
                Date date = uniqueElements.get(key);
                if (date.after(accEndDate)) {
                    uniqueElements.put(key, accEndDate);
                }
            } else {
                uniqueElements.put(key, accEndDate);
            }
        }
        List<Row> list = new ArrayList<>();

        for (Map.Entry<String, Date> entry : uniqueElements.entrySet()) {
            String[] keys = entry.getKey().split("_");
            DynamicObject company = BusinessDataServiceHelper.loadSingle(Long.parseLong(keys[0]), "yrpg_fund_company");
            DynamicObject bank = BusinessDataServiceHelper.loadSingle(Long.parseLong(keys[1]), "yrpg_fund_bank_addr");

            SqlBuilder sqlBuilder = new SqlBuilder();
            String fields = "tk_yrpg_invest_finance_fl.fseq, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_company, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_openbank, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_product_name, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_currency, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_amount_deposited, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_deposit_date, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_due_date, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_pledgedamount, " +
                    "tk_yrpg_invest_finance_fl.fk_yrpg_surplusamount, " +
                    "tk_yrpg_invest_financing.fbillno, " +
                    "tk_yrpg_invest_financing.fk_yrpg_applicant, " +
                    "tk_yrpg_invest_financing.fk_yrpg_apply_type, " +
                    "tk_yrpg_invest_financing.fk_yrpg_invest_sort, " +
                    "tk_yrpg_invest_financing.fid, " +
                    "tk_yrpg_invest_finance_fl.fentryid";
            // Finance entries are joined to tk_yrpg_invest_finance_s on entry id and to the bill
            // header on fid. Unlike queryInvests, there is no status, date or surplus condition.
            sqlBuilder.append("SELECT " + fields +
                    " FROM tk_yrpg_invest_finance_fl LEFT JOIN tk_yrpg_invest_finance_s " +
                    "ON tk_yrpg_invest_finance_fl.fentryid = tk_yrpg_invest_finance_s.fentryid", new Object[]{});
            sqlBuilder.append("LEFT JOIN tk_yrpg_invest_financing " +
                    "ON tk_yrpg_invest_finance_fl.fid = tk_yrpg_invest_financing.fid WHERE", new Object[]{});
            // The acceptance-number condition is bound to billNo, the same value for every key.
            sqlBuilder.append("fk_yrpg_company = ? AND fk_yrpg_openbank = ? AND fk_yrpg_acceptancenumber = ? ORDER BY tk_yrpg_invest_finance_fl.fentryid ASC",
                    new Object[]{company.getPkValue(), bank.getPkValue(), billNo});
            // As in queryInvests, rows are copied into the list before both data sets close.
            try (DataSet rows = DB.queryDataSet(algoKey, DBRoute.of("fi"), sqlBuilder); DataSet copy = rows.copy()) {
                for (Row row : copy) {
                    list.add(row);
                }
            }
        }
        return list;
    }
}
