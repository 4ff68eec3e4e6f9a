/*
 * Terminal record with producer, model, ID, install time and company, contact details and a
 * compliance value, via Lombok accessors.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class SafetyTerminal {

    private String producer;
    private String terminalModel;
    private String terminalId;
    private Long installTime;
    private String installCompany;
    private String contacts;
    private String telephone;
    private Integer complianceRequirements;
}
