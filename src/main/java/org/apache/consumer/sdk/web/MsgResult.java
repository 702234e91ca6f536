package org.apache.consumer.sdk.web;

import java.util.HashMap;

/**
 * 交给 RunTyMqListener 的详情数据，保留返回中 data 的全部字段
 */
public class MsgResult extends HashMap<String, Object> {
}
