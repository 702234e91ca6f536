/*
 * Maps a consumer start-position string to RocketMQ's ConsumeFromWhere; each constant uses its own
 * name as the key and pairs it with the matching library value, and the static getValue(String)
 * turns a key into that value.
 */
package org.apache.consumer.sdk.enums;

import org.apache.rocketmq.common.consumer.ConsumeFromWhere;

/**
 * 消费位置枚举
 *
 **/
public enum ConsumeFromWhereEnum {
    /** 最后位置偏移 */
    CONSUME_FROM_LAST_OFFSET("CONSUME_FROM_LAST_OFFSET",ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET),
    /** 初始位置偏移 */
    CONSUME_FROM_FIRST_OFFSET("CONSUME_FROM_FIRST_OFFSET",ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET),
    /** 时间戳 */
    CONSUME_FROM_TIMESTAMP("CONSUME_FROM_TIMESTAMP",ConsumeFromWhere.CONSUME_FROM_TIMESTAMP),
    ;

    private final String key;
    private final ConsumeFromWhere value;

    ConsumeFromWhereEnum(String key, ConsumeFromWhere value){
        this.key=key;
        this.value=value;
    }

    /**
     * The key must match exactly, including case; any key that matches nothing, null included,
     * falls back to the first offset, so "consume_from_last_offset" yields
     * CONSUME_FROM_FIRST_OFFSET.
     */
    public static ConsumeFromWhere getValue(String key){
        for (ConsumeFromWhereEnum value : ConsumeFromWhereEnum.values()) {
            if(value.getKey().equals(key)){
                return value.getValue();
            }
        }
        return ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET;
    }

    public String getKey() {
        return key;
    }

    public ConsumeFromWhere getValue() {
        return value;
    }
}
