/*
 * Handles the confirm and unbind list operations for bank acceptance detail records by checking
 * the selected rows and opening a modal child form with the data it needs. Confirm rejects
 * selections that are already confirmed or discounted, or that mix organization names or drawer
 * bank names. It then sums their bill amounts, resolves the name and bank to base-data ids, and
 * opens yrpg_acceptancelist with those values and the selected ids. Unbind accepts one confirmed,
 * undiscounted record, collects the bill numbers of every detail bound to the same acceptance
 * entry, and opens yrpg_unbindacceptance with them.
 */
package yrpg.fi.fund.plugin.form;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 实现KD平台插件类
 * 银行承兑汇票明细列表插件
 * */
public class AcceptanceDetailsListPlugin extends AbstractListPlugin implements Plugin {

    // 银行承兑汇票明细表
    private static final String ACCEPTANCE_DETAILS = "yrpg_acceptancedetails";
    // 基础资料表：公司基础资料
    private static final String FUND_COMPANY = "yrpg_fund_company";
    // 开户行信息表
    private static final String FUND_BANK = "yrpg_fund_bank_addr";

    /**
     * Dispatches on the operation key; each branch runs only after the platform operation itself
     * succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();


        if(StringUtils.equals("confirm", operateKey) && operationResult.isSuccess()){

            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            confirm(selectedRows);

        } else if (StringUtils.equals("unbind", operateKey) && operationResult.isSuccess()) {

            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            unBind(selectedRows);

        }
    }

    /**
     * 确认承兑核销数据，校验数据后弹出子界面
     * @param selectedRows：选择的行数据集合
     * */
    private void confirm(ListSelectedRowCollection selectedRows) {
        // Selected rows are reloaded by primary key so the checks below use stored values, not
        // grid contents.
        List<Object> selectIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "in", selectIds);

        // 获取勾选的数据
        DynamicObject[] details = BusinessDataServiceHelper.load(ACCEPTANCE_DETAILS,
                "yrpg_companyname, yrpg_drawerbankname, yrpg_maturitydate, yrpg_billamount, yrpg_isconfirm, yrpg_isdiscount",
                idFilter.toArray());
        // An empty load result means nothing is shown and no error is raised.
        if (details.length > 0) {

            // 校验是否存在已经核销的单据，存在则抛错提示
            List<DynamicObject> confirmed = Arrays.stream(details).filter(item -> StringUtils.equals("1", item.getString("yrpg_isconfirm"))).collect(Collectors.toList());
            if (confirmed.size() > 0)
                throw new KDBizException("存在已经核销的单据，若需修改请先释放承兑关系！");

            // 校验是否存在开票明细已经贴现的单据
            List<DynamicObject> discounted = Arrays.stream(details).filter(item -> StringUtils.equals("1", item.getString("yrpg_isdiscount"))).collect(Collectors.toList());
            if (discounted.size() > 0)
                throw new KDBizException("单据的开例明细已经贴现，不能释放对应关系！");

            // The first record is the reference that every other record's organization name and
            // drawer bank name must equal.
            String companyName = details[0].getString("yrpg_companyname");
            String drawerBankName = details[0].getString("yrpg_drawerbankname");
            BigDecimal billAmount = BigDecimal.ZERO;

            // 批量校验出票人、出票银行，汇票金额汇总
            for (DynamicObject detail : details) {
                if (!StringUtils.equals(companyName, detail.getString("yrpg_companyname")))
                    throw new KDBizException("请选择【机构名称】一致的数据！");
                if (!StringUtils.equals(drawerBankName, detail.getString("yrpg_drawerbankname")))
                    throw new KDBizException("请选择【出票人开户行名称】一致的数据！");

                // Amounts are read as strings and summed exactly, e.g. 300.00 and 200.00 give
                // 500.00, which the child form then matches exactly against acceptance entry
                // amounts.
                billAmount = billAmount.add(new BigDecimal(detail.getString("yrpg_billamount")));
            }

            // 查询匹配的出票人、出票银行对应的基础数据信息
            QFilter basedataNameFilter = new QFilter("name", "=", companyName);
            // Base data is matched by exact name; loadSingle returns null on no match, which is
            // turned into a business error.
            DynamicObject company = BusinessDataServiceHelper.loadSingle(FUND_COMPANY, "id", basedataNameFilter.toArray());
            if (null == company)
                throw new KDBizException("当前票据的【机构名称】在公司基础资料内无匹配项，请检查名称输入是否正确！");

            basedataNameFilter = new QFilter("name", "=", drawerBankName);
            DynamicObject bank = BusinessDataServiceHelper.loadSingle(FUND_BANK, "id", basedataNameFilter.toArray());
            if (null == bank)
                throw new KDBizException("当前票据的【出票人开户行名称】在开户行基础资料内无匹配项，请检查名称输入是否正确！");

            // The start and end times are passed as null; the ids list lets the child form mark
            // exactly these records as confirmed.
            Map<String, Object> map = setCustomData(company.getPkValue(), bank.getPkValue(), null, null, billAmount, selectIds);

            // 弹出银行承兑汇票界面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("yrpg_acceptancelist");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParams(map);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 解除承兑核销关系
     * @param selectedRows：选择的行数据集合
     * */
    private void unBind(ListSelectedRowCollection selectedRows) {
        // Unbind works on one record at a time; multiple selections only show a tip.
        List<Object> selectIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

        // 校验只能选择单条数据
        if (selectIds.size() > 1) {
            this.getView().showTipNotification("请选择单条数据进行操作！");
            return;
        }

        // 查询明细数据，判断开票明细是否已核销
        Object id = selectIds.get(0);
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(id, ACCEPTANCE_DETAILS);
        // A record still marked "0" has no binding to release.
        String isConfirm = detail.getString("yrpg_isconfirm");
        if (StringUtils.equals("0", isConfirm)) {
            this.getView().showErrorNotification("请选择已核销的数据！");
            return;
        }

        // 校验开票明细是否已经贴现
        String isDiscount = detail.getString("yrpg_isdiscount");
        if (StringUtils.equals("1", isDiscount)) {
            this.getView().showErrorNotification("单据的开例明细已经贴现，不能释放对应关系！");
            return;
        }

        // 条件字段：sourceid、seq；返回字段：开票明细行的“单据编号”
        String sourceId = detail.getString("yrpg_sourceid");
        int seq = detail.getInt("yrpg_seq");
        QFilter idFilter = new QFilter("yrpg_sourceid", "=", sourceId);
        QFilter seqFilter = new QFilter("yrpg_seq", "=", seq);
        // All details sharing that source id and sequence are loaded, so the whole group bound to
        // the entry is released together, not just the selected record.
        DynamicObject[] details = BusinessDataServiceHelper.load(ACCEPTANCE_DETAILS, "billno",
                new QFilter[]{idFilter, seqFilter});

        // Bill numbers are joined with commas, e.g. two details give "D1,D2", for the child form's
        // billnos param.
        StringJoiner sj = new StringJoiner(",");
        Arrays.stream(details).forEach(item -> {
            sj.add(item.getString("billno"));
        });

        // 需要传输至子界面的数据：开票明细单据编号字符串、sourceid、seq
        Map<String, Object> map = new HashMap<>();
        map.put("billnos", sj.toString());
        map.put("sourceId", sourceId);
        map.put("seq", seq);

        // 弹出子界面，解除核销
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("yrpg_unbindacceptance");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParams(map);
        this.getView().showForm(formShowParameter);

    }

    /**
     * Packs the custom params under the exact keys AcceptanceConfirmFormPlugin.afterCreateNewData
     * reads back, so renaming a key here breaks that lookup.
     */
    private Map<String, Object> setCustomData(Object companyId, Object bankId, Date startTime, Date endTime,
                                              BigDecimal billAmount, List<Object> ids) {
        Map<String, Object> map = new HashMap<>();
        map.put("companyId", companyId);
        map.put("bankId", bankId);
        map.put("startTime", startTime);
        map.put("endTime", endTime);
        map.put("billAmount", billAmount);
        map.put("ids", ids);
        return map;
    }

}
