/*
 * A Spring-managed RocketMQ listener that sets up its push consumer in prepareStart and handles
 * each message in the listener it registers there. It subscribes to every configured topic, names
 * the instance from the sync credentials, switches to broadcasting and picks the start position.
 * For each batch, the registered listener reads a URL from the first message's JSON body and
 * fetches that URL with headers from HeaderUtil. It parses the reply and passes its data to the
 * RunTyMqListener bean. The listener lambda reads the multi-system flag and the instance name that
 * prepareStart sets.
 */
package org.apache.consumer.sdk;

import cn.hutool.core.date.DateUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.consumer.sdk.config.RunBaseProperties;
import org.apache.consumer.sdk.enums.ConsumeFromWhereEnum;
import org.apache.consumer.sdk.util.HeaderUtil;
import org.apache.consumer.sdk.vo.MqMessageVO;
import org.apache.consumer.sdk.web.JsonResult;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.apache.rocketmq.spring.core.RocketMQPushConsumerLifecycleListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 订阅配置的主题，收到消息后按消息中的地址拉取详情数据并交给 RunTyMqListener 处理
 *
 * @param <T>
 */
@Component
@RocketMQMessageListener(nameServer = "${run.base.mq_server}",
        accessKey = "ACCESSKEY_${run.base.sync_uid}",
        secretKey = "SECRETKEY_${run.base.sync_pwd}",
        topic = "DefaultCluster_REPLY_TOPIC",
        consumerGroup = "DefaultCluster_REPLY_TOPIC")
public class ConsumerListener<T> implements RocketMQListener<String>, RocketMQPushConsumerLifecycleListener {


    private static final Logger log = LoggerFactory.getLogger(ConsumerListener.class);

    /**
     * Supplies request headers, either per system code or the default set, for each detail fetch.
     */
    @Autowired
    private HeaderUtil headerUtil;

    /**
     * Read at startup and again for every message, since the topic list is scanned to find the
     * system code.
     */
    @Autowired
    RunBaseProperties runBaseProperties;

    /**
     * Only logs the payload; fetching details and passing them on happen in the listener that
     * prepareStart registers.
     */
    @Override
    public void onMessage(String message) {

        log.info("监听到数据：" + message);

    }

    /**
     * When the topic list is null or empty nothing is configured: no subscription, instance name
     * or listener is set.
     */
    @Override
    public void prepareStart(DefaultMQPushConsumer consumer) {

        if (null != runBaseProperties.getTopic() && runBaseProperties.getTopic().size() > 0) {
            // AtomicBoolean so the forEach lambda can set it; it becomes true if any entry has a
            // system suffix, and the per-message lookup then depends on it.
            AtomicBoolean isMultipleSystem = new AtomicBoolean(false);
            // 主题配置形如 "topic@@system" 时按系统分别取请求头
            runBaseProperties.getTopic()
                    .forEach(item -> {
                        try {
                            if (item.contains("@@")) {
                                // For "orders@@crm" the consumer subscribes to "orders" with every
                                // tag; "crm" is looked up again when a message arrives.
                                String[] topic = item.split("@@");
                                consumer.subscribe(topic[0], "*");
                                isMultipleSystem.set(true);
                            } else {
                                consumer.subscribe(item, "*");
                            }
                        } catch (MQClientException e) {
                            // forEach lambdas cannot throw the checked exception, so a failed
                            // subscription is rethrown unchecked and stops startup.
                            throw new RuntimeException(e);
                        }
                    });
            // For example, uid "ab", pwd "cd" and mqInstanceName "x" give "AB_CD_x"; with no
            // instance name it stays "AB_CD".
            String ownInstanceName = String.format("%s_%s", runBaseProperties.getSyncUid().toUpperCase(), runBaseProperties.getSyncPwd().toUpperCase());
            if (StringUtils.isNotEmpty(runBaseProperties.getMqInstanceName())) {
                ownInstanceName = ownInstanceName + "_" + runBaseProperties.getMqInstanceName();
            }
            consumer.setInstanceName(ownInstanceName);

            // In broadcasting mode every consumer instance receives every message, rather than
            // sharing them across the group.
            consumer.setMessageModel(MessageModel.BROADCASTING);

            ConsumeFromWhere where = ConsumeFromWhereEnum.getValue(runBaseProperties.getMqFromWhere());
            consumer.setConsumeFromWhere(where);
            // Timestamp mode needs mqFromTime; it is parsed and reformatted as yyyyMMddHHmmss, the
            // form setConsumeTimestamp takes, and a missing or unparseable value aborts startup.
            if (where.equals(ConsumeFromWhere.CONSUME_FROM_TIMESTAMP)) {
                if (StringUtils.isEmpty(runBaseProperties.getMqFromTime())) {
                    throw new RuntimeException("请配置开始消费的时间点,时间格式：yyyy-MM-dd HH:mm:ss");
                } else {
                    try {
                        String time = DateUtil.format(DateUtil.parse(runBaseProperties.getMqFromTime()), "yyyyMMddHHmmss");
                        consumer.setConsumeTimestamp(time);
                    } catch (Exception ex) {
                        throw new RuntimeException("时间格式错误,请填写正确的格式：yyyy-MM-dd HH:mm:ss");
                    }

                }
            }
            // The lambda needs an effectively final copy because ownInstanceName may be reassigned
            // above.
            String finalOwnInstanceName = ownInstanceName;
            consumer.registerMessageListener((List<MessageExt> messages, ConsumeConcurrentlyContext context) -> {
                if (CollectionUtils.isNotEmpty(messages)) {
                    // 每批只处理第一条消息
                    for (MessageExt messageExt : messages) {
                        // The body is decoded with the platform default charset and must be JSON
                        // carrying the detail URL.
                        MqMessageVO vo = JSONUtil.toBean(new String(messageExt.getBody()), MqMessageVO.class);
                        Map<String, String> headers;
                        if (isMultipleSystem.get()) {
                            // Matches config entries on the part before "@@", e.g. with
                            // ["a@@s1","b"] a message on "a" uses headers for "s1", while one on
                            // "b" matches "b" without a suffix and gets the default headers.
                            List<String> systemList = runBaseProperties.getTopic().stream().filter(x -> x.split("@@")[0].equals(messageExt.getTopic())).collect(Collectors.toList());
                            if (CollectionUtils.isNotEmpty(systemList) && systemList.get(0).contains("@@")) {
                                String[] system = systemList.get(0).split("@@");
                                headers = headerUtil.getHeader(system[1]);
                            } else {
                                headers = headerUtil.getHeader();
                            }
                        } else {
                            headers = headerUtil.getHeader();
                        }
                        // The detail endpoint receives the instance name as a header alongside the
                        // system headers.
                        headers.put("instanceName", finalOwnInstanceName);
                        // A blocking GET; its body must parse as JsonResult for the success check
                        // below.
                        String result = HttpUtil.createGet(vo.getUrl())
                                .addHeaders(headers)
                                .execute().body();
                        JsonResult jsonResult = JSONUtil.toBean(result, JsonResult.class);
                        // A non-success reply or a handler exception both return RECONSUME_LATER,
                        // while empty data still counts as consumed without calling the handler.
                        if (jsonResult.getSuccess()) {
                            try {
                                log.info(String.format("[%s]（%s）获取到详情数据: %s", messageExt.getTopic(), vo.getUrl(), jsonResult.getData()));
                                if (ObjectUtils.isNotEmpty(jsonResult.getData())) {
                                    // Looked up by type on each message, so the context must hold
                                    // exactly one RunTyMqListener bean or getBean throws and the
                                    // message fails.
                                    RunTyMqListener listener = SpringUtil.getBean(RunTyMqListener.class);
                                    listener.onMessage(jsonResult.getData());
                                }
                                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                            } catch (Exception ex) {
                                log.error(String.format("[%s]（%s）获取到数据处理失败： %s", messageExt.getTopic(), vo.getUrl(), ex.getMessage()));
                                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                            }
                        } else {
                            log.error(String.format("[%s]（%s）获取到数据处理失败： %s", messageExt.getTopic(), vo.getUrl(), jsonResult.getMsg()));
                            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                        }
                    }
                }
                // Reached only for a null or empty batch.
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            });
        }
    }


}
