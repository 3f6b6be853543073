/*
 * Holds the fields of a deposit notice as text. Channel subclasses inherit them unchanged, so all
 * of them share one binding and one log format. Lombok generates the accessors, equals and
 * hashCode, but it skips toString because one is written here. Keys not declared here are ignored
 * when reading JSON.
 */
package com.evredor.ball.bean.dto.api.ind;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

/**
 * Deposit notice shared by the MP, WEB, TNZ, XD, IN and IN3 channels; each channel's notice class
 * only extends it. The signature covers every non-empty field except sign and ext.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class IndPayNotice {
    private String merchantNo;
    /**
     * Our order number.
     */
    private String orderNo;
    /**
     * The gateway's order number.
     */
    private String sysOrderNo;
    private String amount;
    /**
     * Amount paid; the deposit is credited with it.
     */
    private String payAmount;
    /**
     * "1" is paid.
     */
    private String status;
    private String sign;
    /**
     * Caller IP, set where the notice is received; the service checks it against the white list.
     */
    private String ext;

    /**
     * Named after the channel's own notice class, as the logs show it.
     */
    @Override
    public String toString() {
        // The getClass() call resolves at run time, so a PayNoticeDtoIN prints as
        // PayNoticeDtoIN(merchantNo=..., ...). Every field is printed, and a null field shows as
        // the word null.
        return getClass().getSimpleName() + "(merchantNo=" + merchantNo + ", orderNo=" + orderNo + ", sysOrderNo=" + sysOrderNo
                + ", amount=" + amount + ", payAmount=" + payAmount + ", status=" + status + ", sign=" + sign + ", ext=" + ext + ")";
    }
}
