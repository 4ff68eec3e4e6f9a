/*
 * Record holding driver name and number with raw photo bytes and a type.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class FacePhotoAuto {

    private String driver;
    private String driverNo;
    private byte[] photos;
    private Integer photoType;
}
