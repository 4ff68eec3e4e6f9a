/*
 * Wraps one platform's parameters and center ID, with a flag marking a placeholder platform.
 */
package com.zw.common.domain.t809;

import lombok.Data;

@Data
public class T809PlatForm {

    private boolean emptyPlatform;
    private T809PlatformParam platformParam;
    private Integer centerId;

    public T809PlatForm() {
    }

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public T809PlatForm(Boolean emptyPlatform) {
        this.emptyPlatform = emptyPlatform;
    }
}
