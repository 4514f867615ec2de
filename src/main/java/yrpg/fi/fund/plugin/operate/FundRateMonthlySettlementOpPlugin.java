/*
 * Operation plugin for monthly fund rate settlement. It adds the settlement validator to the
 * operation's validator list, and when the operation transaction ends it branches on whether the
 * operation key is settlement.
 */
package yrpg.fi.fund.plugin.operate;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sdk.plugin.Plugin;

public class FundRateMonthlySettlementOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator itself checks the operation key, so adding it here is enough for this
        // operation.
        e.addValidator(new FundRateMonthlySettlementValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only the operation whose key is settlement enters this branch.
        if (StringUtils.equals("settlement", operationKey)) {

        }
    }
}
