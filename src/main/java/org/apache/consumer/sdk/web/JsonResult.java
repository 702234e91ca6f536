/*
 * Lombok-generated accessors carry a JSON reply's success flag, message and data map.
 */
package org.apache.consumer.sdk.web;

import lombok.Data;

/**
 * 详情接口的返回
 */
@Data
public class JsonResult {

    private Boolean success;

    private String msg;

    private MsgResult data;
}
