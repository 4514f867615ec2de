/*
 * Post-processes investment-financing bills after a save or submit transaction. For each bill it
 * reloads the stored record and labels its entry rows 银行1, 银行2 and so on in row order. It also
 * sets each row's bank picture URL from the cooperating bank's picture field. All reloaded bills
 * are then written back in one save call.
 */
package yrpg.fi.fund.plugin.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.sdk.plugin.Plugin;

public class InvestmentFinancingSaveAndSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private static final String INVESTMENT = "yrpg_investment_financing";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (StringUtils.equals("save", operationKey) || StringUtils.equals("submit", operationKey)) {

            DynamicObject[] dataEntities = e.getDataEntities();
            List<DynamicObject> saveList = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {

                // The bill is reloaded by primary key, and these reloaded objects, not the
                // operation's own entities, are what get changed and saved.
                DynamicObject investment = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), INVESTMENT);
                DynamicObjectCollection entryentity = investment.getDynamicObjectCollection("entryentity");
                // An AtomicInteger serves as the counter because the lambda below cannot reassign
                // a local int. It starts at 1 for each bill, so the third row of every bill is
                // labelled 银行3.
                AtomicInteger index = new AtomicInteger();
                index.set(1);
                entryentity.forEach(entryRow -> {

                    entryRow.set("yrpg_count", "银行" + index.get());
                    index.set(index.get() + 1);
                    DynamicObject cooperaBankRef = entryRow.getDynamicObject("yrpg_coopera_bank");
                    // Rows without a cooperating bank keep whatever bank picture value they
                    // already had.
                    if (null != cooperaBankRef) {

                        // The bank record is loaded once per row, so a bank used by several rows
                        // is loaded several times.
                        DynamicObject cooperaBank = BusinessDataServiceHelper.loadSingle(cooperaBankRef.getPkValue(), "yrpg_bank_name");
                        // Concatenating with an empty string turns an empty picture field into the
                        // text "null". The URL built from it is then discarded by the null check
                        // below.
                        String pictureUrl = cooperaBank.get("yrpg_picturefield") + "";
                        String domainUrl = UrlService.getDomainContextUrl();
                        String url = domainUrl + "/attachment/downloadImage/" + pictureUrl;
                        // 合作银行没有图片时不生成图片地址
                        entryRow.set("yrpg_bankpicture", null == cooperaBank.get("yrpg_picturefield") ? null : url);
                    }
                });
                saveList.add(investment);
            }
            // One save covers every bill handled by the operation; when no entities came in, an
            // empty array is passed.
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }

}
