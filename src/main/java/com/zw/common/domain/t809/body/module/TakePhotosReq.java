/*
 * Record holding a lens ID and a size value.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class TakePhotosReq {

    private Integer lensId;
    private Integer size;
}
