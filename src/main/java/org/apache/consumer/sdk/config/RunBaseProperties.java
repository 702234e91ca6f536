/*
 * Binds run.base settings; ConsumerListener reads them to build its subscriptions, instance name
 * and start position.
 */
package org.apache.consumer.sdk.config;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component("ConsumerProperties")
@ConfigurationProperties(prefix = "run.base")
@Data
public class RunBaseProperties {

    private String syncUid;

    private String syncPwd;

    private String rsaPublicKey;

    private String mqServer;

    /**
     * Appended after the credentials in the instance name when non-empty.
     */
    private String mqInstanceName;

    /**
     * 开始消费的位置，由 ConsumeFromWhereEnum 解析
     */
    private String mqFromWhere;

    private String mqFromTime;

    private String url;

    private List<String> topic;

    private String systemCode;

    private String isTestSub;

    private Integer sdkVersion;

}
