/*
 * Connection, credential and status parameters for one platform, with Lombok accessors and two
 * derived helpers.
 */
package com.zw.common.domain.t809;

import lombok.Data;

@Data
public class T809PlatformParam {

    private String id;
    private Integer centerId;
    private Integer protocolType;
    private String platformName;
    private String platformId;
    private String ip;
    private Integer port;
    private String ipBranch;
    private boolean stopMain;
    private Integer mainClient;
    private Integer serverStatus;
    private Integer mainStatus;
    private Integer branchStatus;
    private Integer branchServer;
    private String userName;
    private String password;
    private Integer verifyCode;
    private String authorizeCode1;
    private String authorizeCode2;
    private Long ia;
    private Long m;
    private Long ic;
    private Integer encryptFlag;
    private Long encryptKey;

    /**
     * True only when ipBranch has non-whitespace content; null, empty and all-space values all
     * count as no branch address.
     */
    public boolean isBranchIpParam() {
        return ipBranch != null && !ipBranch.trim().isEmpty();
    }

    /**
     * Prefers platformId unless it is null or blank; otherwise falls back to centerId as text,
     * which yields the string "null" when centerId is unset too. Example: platformId "  " and
     * centerId 7 give "7".
     */
    public String uniqueIdent() {
        return platformId != null && !platformId.isBlank() ? platformId : String.valueOf(centerId);
    }
}
