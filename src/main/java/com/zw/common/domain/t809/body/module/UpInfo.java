/*
 * Wraps a raw byte array; Lombok's equals compares the array by content.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

@Data
public class UpInfo {

    private byte[] bytes;
}
