/*
 * Holds an amount and an optional currency reference, and keeps a display text in ten-thousands
 * (万元) in step with them. The text is rebuilt whenever the amount is set. Setting the currency
 * rebuilds it only once an amount exists. The currency sign is loaded from bd_currency.
 */
package yrpg.fi.fund.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AmountString {
    private String amtStr;
    private BigDecimal amt;
    private DynamicObject currency;

    /**
     * Leaves every field null, so getAmtStr returns null until setAmt is called.
     */
    public AmountString() {

    }

    public AmountString(DynamicObject currency, BigDecimal amt){
        this.amtStr = initAmtStr(currency, amt);
        this.currency = currency;
        this.amt = amt;
    }

    /**
     * Example: 1234567.891 with no currency divides to 123.45679 at five places, then formats as
     * "¥ 123.46 万元". amt must not be null, or the divide throws NullPointerException.
     */
    private String initAmtStr(DynamicObject currencyRef, BigDecimal amt) {
        String sign = "¥";
        if (null != currencyRef) {
            DynamicObject currency = BusinessDataServiceHelper.loadSingle(currencyRef.getPkValue(), "bd_currency");
            sign = currency.getString("sign");
        }
        // 单位换为“万元”
        BigDecimal divide = amt.divide(new BigDecimal(10000), 5, RoundingMode.HALF_UP);
        // 格式化 保留两位小数
        DecimalFormat df = new DecimalFormat("#,##0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return sign + " " + df.format(divide.doubleValue()) + " 万元";
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
        // 金额尚未设置时，待 setAmt 再生成金额文本
        if (null != this.amt) {
            this.amtStr = initAmtStr(currency, this.amt);
        }
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
        this.amtStr = initAmtStr(this.currency, amt);
    }

    public String getAmtStr() {
        return this.amtStr;
    }

    public DynamicObject getCurrency() {
        return this.currency;
    }

    public BigDecimal getAmt() {
        return this.amt;
    }

}
