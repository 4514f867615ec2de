/*
 * Keeps the yrpg_isedit flag in step with editing: the edit operation sets it to "1" and saves the
 * records itself, and the save operation resets it to "0" on the records being saved. Two
 * validators are registered for these operations, one limiting edit to a single record.
 */
package yrpg.fi.fund.plugin.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class BankAccountEditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Loads the flag so both transaction hooks can set it on the operation's entities.
        fieldKeys.add("yrpg_isedit");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BankAccountEditValidator());
        e.addValidator(new BankAccountSaveValidator());
    }

    /**
     * Setting the flag before the save transaction writes the records makes "0" get saved with the
     * user's changes, with no extra save call.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        if (StringUtils.equals("save", operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            List<DynamicObject> saveList = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("yrpg_isedit", "0");
                saveList.add(dataEntity);
            }
            e.setDataEntities(saveList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The edit operation does not persist its records, so the "1" flag is written with an explicit
     * save. No save happens for other operation keys.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> saveList = new ArrayList<>();
        if (StringUtils.equals("edit", operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                dataEntity.set("yrpg_isedit", "1");
                saveList.add(dataEntity);
            }
        }
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }
}
