/*
 * Fills a write-off confirmation form with candidate bank acceptance entry rows and, once the user
 * confirms one, writes the binding back to both the acceptance bill and the chosen detail records.
 * On new data it reads the companyId, bankId, billAmount and ids custom params (the same keys
 * AcceptanceDetailsListPlugin.setCustomData fills) and loads matching acceptance entry rows into
 * the yrpg_entryentity grid. Each grid row carries its source bill id, bill number, entry sequence
 * and the joined detail ids. After a successful confirm operation, the first selected grid row
 * drives writeBackAcceptance and then writeBackDetails, after which the form closes.
 */
package yrpg.fi.fund.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 实现KD平台插件类
 * 银行承兑汇票核销开户插件
 * */
public class AcceptanceConfirmFormPlugin extends AbstractFormPlugin implements Plugin {

    // 银行承兑汇票表
    private static final String BANK_ACCEPTANCE = "yrpg_bankacceptance";
    // 银行承兑汇票明细表
    private static final String ACCEPTANCE_DETAILS = "yrpg_acceptancedetails";

    /**
     * Builds the candidate grid only when custom params are present; with no params, or with no
     * matching rows, the grid stays empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();

        if (null != params) {
            // 公司、银行、汇票金额、承兑ID
            Object companyId = params.get("companyId");
            Object bankId = params.get("bankId");
            // billAmount is used as an exact equality filter, so it must be the summed amount
            // passed in, not a rounded value.
            BigDecimal billAmount = (BigDecimal) params.get("billAmount");
            List<Object> ids = (List<Object>) params.get("ids");
            StringJoiner sj = new StringJoiner(",");
            ids.stream().forEach(id -> sj.add(String.valueOf(id)));
            // The detail ids are flattened for storage in each grid row, e.g. ids [101, 102]
            // become "101,102", and writeBackDetails later splits this string back into longs.
            String idString = sj.toString();

            // 查询汇票数据，过滤条件：公司、银行、汇票金额、汇票状态为已审核、已核销=否
            SqlBuilder sqlBuilder = new SqlBuilder();
            String fields = "tk_yrpg_bankacceptance_e.fk_yrpg_company_e, tk_yrpg_bankacceptance_e.fk_yrpg_bank_e, tk_yrpg_bankacceptance_e.fk_yrpg_billenddate, " +
                    "tk_yrpg_bankacceptance_e.fk_yrpg_currency, tk_yrpg_bankacceptance_e.fk_yrpg_billamount, tk_yrpg_bankacceptance_e.fk_yrpg_expectrate, " +
                    "tk_yrpg_bankacceptance_e.fk_yrpg_commission, tk_yrpg_bankacceptance_e.fk_yrpg_iswriteoff, tk_yrpg_bankacceptance_e.fseq, " +
                    "tk_yrpg_bankacceptance.fid, tk_yrpg_bankacceptance.fbillno";
            // Entry rows are joined to their header so the header fid and fbillno travel with each
            // entry; the WHERE clause is completed by the next append.
            sqlBuilder.append("SELECT " + fields + " FROM tk_yrpg_bankacceptance_e LEFT JOIN tk_yrpg_bankacceptance " +
                            "ON tk_yrpg_bankacceptance_e.fid = tk_yrpg_bankacceptance.fid WHERE", new Object[0]);

            // Only entry rows of audited bills (status 'C') that are not yet written off ('0') and
            // whose company, bank and amount equal the params qualify; values are bound through
            // the placeholders.
            sqlBuilder.append("fk_yrpg_company_e = ? AND fk_yrpg_bank_e = ? AND " +
                            "fk_yrpg_billamount = ? AND fbillstatus = 'C' AND fk_yrpg_iswriteoff = '0'",
                    new Object[]{companyId, bankId, billAmount});

            // try-with-resources closes the DataSet once all rows have been copied.
            try (DataSet rows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder)) {

                if (null != rows && !rows.isEmpty()) {
                    // getDataEntity(true) loads the entry collection so new rows can be appended
                    // to it.
                    DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity");
                    for (Row row : rows) {
                        DynamicObject newEntryRow = entities.addNew();
                        // queryById returns null for a zero id, which leaves that base-data field
                        // empty on the grid row.
                        DynamicObject company = queryById(row.get("fk_yrpg_company_e"), "yrpg_fund_company");
                        newEntryRow.set("yrpg_company_e", company);
                        DynamicObject bank = queryById(row.get("fk_yrpg_bank_e"), "yrpg_fund_bank_addr");
                        newEntryRow.set("yrpg_bank_e", bank);
                        newEntryRow.set("yrpg_billenddate", row.getDate("fk_yrpg_billenddate"));
                        DynamicObject currency = queryById(row.get("fk_yrpg_currency"), "bd_currency");
                        newEntryRow.set("yrpg_currency", currency);
                        newEntryRow.set("yrpg_billamount", row.getBigDecimal("fk_yrpg_billamount"));
                        newEntryRow.set("yrpg_expectrate", row.getBigDecimal("fk_yrpg_expectrate"));
                        newEntryRow.set("yrpg_commission", row.getBigDecimal("fk_yrpg_commission"));
                        newEntryRow.set("yrpg_iswriteoff", row.getString("fk_yrpg_iswriteoff"));
                        // Source id, bill number and fseq together identify the exact acceptance
                        // entry row that writeBackAcceptance updates later.
                        newEntryRow.set("yrpg_sourceid", row.getString("fid"));
                        newEntryRow.set("yrpg_sourceno", row.getString("fbillno"));
                        newEntryRow.set("yrpg_seq", row.getInteger("fseq"));
                        // Every candidate row gets the same id string, so whichever row the user
                        // picks, all selected detail records are bound to it.
                        newEntryRow.set("yrpg_acceptanceid", idString);
                    }

                    // Writing the collection back through the model and refreshing the grid makes
                    // the added rows visible.
                    this.getModel().setValue("yrpg_entryentity", entities);
                    this.getView().updateView("yrpg_entryentity");
                }
            }
        }
    }

    /**
     * Reacts only to a successful confirm; other operations and failed confirms change nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if(StringUtils.equals("confirm", operateKey)){

            if( afterDoOperationEventArgs.getOperationResult().isSuccess()){

                EntryGrid entryGrid = this.getControl("yrpg_entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                if (null == selectRows || selectRows.length < 1) {
                    this.getView().showErrorNotification("请选择数据！");
                    return;
                }

                DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity");
                // Only the first selected row is used even if several are selected.
                DynamicObject row = entities.get(selectRows[0]);

                // 回写汇票表行数据
                writeBackAcceptance(row);

                // 回写汇票明细表的数据
                writeBackDetails(row);

                this.getView().showSuccessNotification("操作成功！");
                // Closing after both saves ends the confirmation flow.
                this.getView().invokeOperation("close");
            }

        }
    }

    /**
     * 回写汇票表行数据
     * @param data：行数据对象
     * */
    private void writeBackAcceptance(DynamicObject data) {
        // 主键、序号
        long pkId =  Long.parseLong(data.getString("yrpg_sourceid"));
        int seq = data.getInt("yrpg_seq");

        // The entry at index seq - 1 is taken, which relies on fseq being 1-based and matching the
        // entry's position, e.g. fseq 3 selects entries.get(2).
        DynamicObject acceptance = BusinessDataServiceHelper.loadSingle(pkId, BANK_ACCEPTANCE);
        DynamicObjectCollection entities = acceptance.getDynamicObjectCollection("entryentity");
        // 设置对应的行核销为 1
        DynamicObject entity = entities.get(seq - 1);
        // "1" marks the entry row as written off, so the candidate query's iswriteoff = '0' filter
        // excludes it from later confirmations.
        entity.set("yrpg_iswriteoff", "1");

        SaveServiceHelper.save(new DynamicObject[]{acceptance});
    }

    /**
     * 回写汇票明细表的数据
     * @param data：单行数据对象
     * */
    private void writeBackDetails(DynamicObject data) {
        List<DynamicObject> saveList = new ArrayList<>();
        String acceptanceIdStr = data.getString("yrpg_acceptanceid");
        // 回写汇票数据
        String pkId =  data.getString("yrpg_sourceid");
        int seq =  data.getInt("yrpg_seq");
        String billNo =  data.getString("yrpg_sourceno");

        // Splitting "101,102" yields ids 101 and 102; each part must parse as a long or
        // Long.parseLong throws.
        String[] split = acceptanceIdStr.split(",");
        List<Long> ids = Arrays.stream(split).map(acceptanceId -> {
            return Long.parseLong(acceptanceId);
        }).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", ids);

        // 开票明细数据
        DynamicObject[] details = BusinessDataServiceHelper.load(ACCEPTANCE_DETAILS,
                "yrpg_isconfirm, yrpg_sourceid, yrpg_seq, yrpg_sourceno",
                idFilter.toArray());

        // Every loaded detail is marked confirmed and linked to the chosen acceptance entry;
        // AcceptanceDetailsListPlugin.unBind later finds linked details by these sourceid and seq
        // values.
        for (DynamicObject detail : details) {
            detail.set("yrpg_isconfirm", "1");
            detail.set("yrpg_sourceid", pkId);
            detail.set("yrpg_seq", seq);
            detail.set("yrpg_sourceno", billNo);

            saveList.add(detail);
        }

        // The save is skipped when no detail matched the ids.
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 根据ID查询基础资料表单数据
     * @param id：ID
     * @param formId：表单ID
     * @return：返回表单数据对象
     * */
    private DynamicObject queryById (Object id, String formId) {
        // The raw id is parsed through its string form; 0 is treated as "not set" and yields null
        // instead of a lookup.
        if (0L == Long.parseLong(String.valueOf(id))) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, formId);
    }

}
