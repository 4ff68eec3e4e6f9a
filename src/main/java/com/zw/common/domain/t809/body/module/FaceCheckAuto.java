/*
 * Face comparison record with result, threshold, similarity and compare type, plus raw position
 * and photo bytes.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class FaceCheckAuto {

    private Integer result;
    private Integer threshold;
    private Integer similarity;
    private Integer compareType;
    private byte[] position;
    private Integer photoType;
    private byte[] photo;
}
