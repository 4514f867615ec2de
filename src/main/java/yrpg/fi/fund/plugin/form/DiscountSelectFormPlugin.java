/*
 * Fills a selection grid with bank-acceptance entry rows for the bank passed in by the opening
 * form, then hands the chosen rows back to the parent form. Rows whose bill number and sequence
 * already appear on a discount document with status other than 'A' are left out.
 * afterCreateNewData runs two queries on the fi route. The first collects in-transit (bill number,
 * sequence) pairs into a list. The second reads this bank's entries flagged written off '1' and
 * not discounted '0', skips any that match a pair, and resolves reference ids through queryById.
 * On the select operation, afterDoOperation keys each selected row by source id and sequence,
 * returns that map to the parent and closes the view.
 */
package yrpg.fi.fund.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @title: 贴现选择单据插件
 */
public class DiscountSelectFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Without custom params the grid stays empty; with them, the bank value goes through
        // String.valueOf and Long.parseLong, so a non-numeric or absent value throws
        // NumberFormatException.
        Map<String, Object> params = formShowParameter.getCustomParams();
        if (null != params) {
            // 银行id
            long bankId = Long.parseLong(String.valueOf(params.get("bank")));

            // 第一步：获取在途贴现单据
            SqlBuilder onwayBuilder = new SqlBuilder();
            // Only bill number and sequence are read, since the later match compares just these
            // two columns.
            String onwayFields = "tk_yrpg_acceptancedis_e.fk_yrpg_billno, tk_yrpg_acceptancedis_e.fk_yrpg_seq";
            onwayBuilder.append("SELECT " + onwayFields + " FROM tk_yrpg_acceptancedis_e LEFT JOIN tk_yrpg_acceptancediscoun ON tk_yrpg_acceptancedis_e.fid = tk_yrpg_acceptancediscoun.fid WHERE",
                new Object[] {});
            // Any discount header whose status is not 'A' counts as in transit; this query has no
            // bank condition, so pairs from every bank are collected.
            onwayBuilder.append("fbillstatus != 'A'", new Object[] {});
            DataSet onwayRows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), onwayBuilder);
            List<String[]>list = new ArrayList<>();
            // 加入匹配条件
            onwayRows.forEach(onwayRow -> {
                list.add(new String[] { onwayRow.getString("fk_yrpg_billno"), onwayRow.getString("fk_yrpg_seq") });
            });
            // Closed right after copying, so only the list carries the pairs into step three.
            onwayRows.close();

            // 第二步：获取未贴现的银行承兑单据
            SqlBuilder sqlBuilder = new SqlBuilder();
            String fields = "tk_yrpg_bankacceptance.fid, tk_yrpg_bankacceptance_e.fseq, tk_yrpg_bankacceptance_e.fk_yrpg_company_e, tk_yrpg_bankacceptance_e.fk_yrpg_bank_e, tk_yrpg_bankacceptance_e.fk_yrpg_billenddate, tk_yrpg_bankacceptance_e.fk_yrpg_currency, tk_yrpg_bankacceptance_e.fk_yrpg_billamount, tk_yrpg_bankacceptance_e.fk_yrpg_billamounthide, tk_yrpg_bankacceptance_e.fk_yrpg_expectrate, tk_yrpg_bankacceptance_e.fk_yrpg_commission, tk_yrpg_bankacceptance_e.fk_yrpg_commissionhide, tk_yrpg_bankacceptance_e.fk_yrpg_iswriteoff, tk_yrpg_bankacceptance_e.fk_yrpg_isdiscount, tk_yrpg_bankacceptance.fbillno, tk_yrpg_bankacceptance.fcreatorid, tk_yrpg_bankacceptance.fcreatetime";
            sqlBuilder.append("SELECT " + fields + " FROM tk_yrpg_bankacceptance_e LEFT JOIN tk_yrpg_bankacceptance ON tk_yrpg_bankacceptance_e.fid = tk_yrpg_bankacceptance.fid WHERE", new Object[] {});
            // The bank id is bound as a parameter, while the '1' and '0' flags and the 'A' status
            // are compared as string literals.
            sqlBuilder.append("fk_yrpg_bank_e = ? AND fk_yrpg_iswriteoff = '1' AND fk_yrpg_isdiscount = '0' AND fbillstatus != 'A'", new Object[] { bankId });
            // try-with-resources closes the result set after the grid is filled, and also when a
            // row mapping throws.
            try (DataSet rows = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder)) {
                if(null != rows && !rows.isEmpty()) {

                    // This is the model's live entry collection, so each addNew row becomes part
                    // of the grid's data.
                    DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity");
                    for (Row row : rows) {
                        // 第三步：对比在途贴现单据，同时存在才过滤
                        String billNo = row.getString("fbillno");
                        String seq = row.getString("fseq");
                        // Every row is compared against every pair, so n acceptance rows and m
                        // in-transit pairs cost n times m comparisons; the flag only ever goes
                        // from false to true.
                        boolean isOnway = Boolean.FALSE;
                        for(String [] strings:list) {
                            if(StringUtils.equals(strings[0], billNo) && StringUtils.equals(strings[1], seq)) {
                                isOnway = Boolean.TRUE;
                            }
                        }

                        if(!isOnway) {
                            // 开始填值
                            DynamicObject newEntryRow = entities.addNew();

                            // 交易主体
                            DynamicObject company = queryById(row.get("fk_yrpg_company_e"), "yrpg_fund_company");
                            newEntryRow.set("yrpg_company_e", company);

                            // 贴现行
                            DynamicObject bank = queryById(row.get("fk_yrpg_bank_e"), "yrpg_fund_bank_addr");
                            newEntryRow.set("yrpg_bank_e", bank);

                            // 票据到期日
                            newEntryRow.set("yrpg_billenddate", row.getDate("fk_yrpg_billenddate"));

                            // 币种
                            DynamicObject currency = queryById(row.get("fk_yrpg_currency"), "bd_currency");
                            newEntryRow.set("yrpg_currency", currency);

                            // 票据金额
                            newEntryRow.set("yrpg_billamount", row.getBigDecimal("fk_yrpg_billamount"));

                            // 预期利率
                            newEntryRow.set("yrpg_expectrate", row.getBigDecimal("fk_yrpg_expectrate"));

                            // 贴现手续费
                            newEntryRow.set("yrpg_commission", row.getBigDecimal("fk_yrpg_commission"));

                            // 是否承兑
                            newEntryRow.set("yrpg_iswriteoff", row.getString("fk_yrpg_iswriteoff"));

                            // 单据ID
                            newEntryRow.set("yrpg_sourceid", row.getString("fid"));

                            // 单据序号
                            newEntryRow.set("yrpg_seq", row.getString("fseq"));

                            // 单据编号
                            newEntryRow.set("yrpg_billno", row.getString("fbillno"));

                            // 录入人
                            DynamicObject creator = queryById(row.get("fcreatorid"), "bos_user");
                            // fid and fseq, stored just above, are what the select operation later
                            // joins into its map key.
                            newEntryRow.set("yrpg_creator", creator);

                            // 录入日期
                            newEntryRow.set("yrpg_createtime", row.getDate("fcreatetime"));
                        }
                    }

                    // Writing the collection back and refreshing the entry control makes the added
                    // rows appear; both steps run only when the query returned rows.
                    this.getModel().setValue("yrpg_entryentity", entities);
                    this.getView().updateView("yrpg_entryentity");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the select operation is handled; other operation keys pass through with no effect
        // here.
        if (StringUtils.equals("select", operateKey)) {

            EntryGrid entryGrid = this.getControl("yrpg_entryentity");
            // 获取选中行，返回的是行号的数组
            int[] selectRows = entryGrid.getSelectRows();

            // An empty selection shows the notice and returns, so the form stays open.
            if (selectRows.length < 1) {
                // 提示
                this.getView().showErrorNotification("请至少选择一条数据！");
                return;
            }

            // For example, source id 1001 with sequence 2 gives key '1001_2' mapped to '2'; two
            // rows with the same id and sequence collapse into one entry.
            Map<String, String> map = new HashMap<>();
            DynamicObjectCollection entities = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_entryentity");
            for (int selectRow : selectRows) {
                // 获取每一行
                DynamicObject row = entities.get(selectRow);
                // 插入到map，键为单据ID_序号，同一单据的多行各占一项
                map.put(row.getString("yrpg_sourceid") + "_" + row.getString("yrpg_seq"), row.getString("yrpg_seq"));
            }

            // 将map回传主界面进行处理
            this.getView().returnDataToParent(map);
            // The map is handed to the parent before the close operation is invoked.
            this.getView().invokeOperation("close");
        }
    }

    /**
     * Parses the raw id through its string form, so the value must be numeric; zero means no
     * reference and yields null, otherwise loadSingle reads the record for the given form id.
     */
    private DynamicObject queryById(Object id, String formId) {

        if (0L == Long.parseLong(String.valueOf(id))) {
            return null;
        }

        return BusinessDataServiceHelper.loadSingle(id, formId);
    }
}
