/*
 * Registers the submit duplicate-check validator and the delete validator together; each one
 * checks the operation key itself and ignores any other operation.
 */
package yrpg.fi.fund.plugin.operate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.sdk.plugin.Plugin;

public class AcceptanceDiscountValidatorOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AcceptanceDiscountSubmitValidator());
        e.addValidator(new BankAcceptanceDeleteValidator());
    }
}
