/*
 * Plain record with Lombok accessors; KafkaProducerQueue serializes it to JSON and keys the Kafka
 * record by its platformId.
 */
package com.zw.common.domain.instruct;

import lombok.Data;

@Data
public class DeviceInstruct {

    private Integer msgId;
    private String onlineNum;
    private Integer msgSn;
    private Integer protocol;
    private String platformName;
    private String platformId;
    private Integer sourceType;
    private Integer dataType;
    private Integer isUp;
    private String instruct;
}
