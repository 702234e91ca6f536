package org.apache.consumer.sdk.vo;

import lombok.Data;

/**
 * 消息通知体
 */
@Data
public class MqMessageVO {

    /**
     * 详情数据的地址
     */
    private String url;
}
