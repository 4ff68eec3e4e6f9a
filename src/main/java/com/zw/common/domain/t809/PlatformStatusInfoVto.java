/*
 * Link status and type record for one platform, with Lombok accessors.
 */
package com.zw.common.domain.t809;

import lombok.Data;

@Data
public class PlatformStatusInfoVto {

    private Integer linkStatus;
    private Integer linkType;
    private String platformId;
    private String platformName;
}
