/*
 * Builds the header map for outgoing requests from the injected RunBaseProperties: the sync user
 * id, the system code, an optional test-subscription flag, the SDK version and the sync password
 * encrypted with the configured RSA public key. The no-argument getHeader passes the configured
 * system code to the one-argument form, which does all the work.
 */
package org.apache.consumer.sdk.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.consumer.sdk.config.RunBaseProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * header头信息
 *
 **/
@Component("ConsumerHeaderUtil")
public class HeaderUtil {

    @Autowired
    RunBaseProperties properties;

    public Map<String, String> getHeader() {
        return getHeader(properties.getSystemCode());
    }

    public Map<String, String> getHeader(String systemCode) {
        // Both credentials are checked before any header is built; a missing one and a failed
        // encryption below raise the same RuntimeException.
        if (StringUtils.isEmpty(properties.getSyncUid()) || StringUtils.isEmpty(properties.getSyncPwd())) {
            throw new RuntimeException("配置错误，请检查！");
        }
        Map<String, String> headers = new HashMap<>();
        // 推送的系统编码
        headers.put("syncUid", properties.getSyncUid());
        headers.put("systemCode", systemCode);

        if (StringUtils.isNotEmpty(properties.getIsTestSub())) {
            headers.put("isTestSub", properties.getIsTestSub());
        }
        // A version that is not set is sent as "1".
        if (ObjectUtils.isNotEmpty(properties.getSdkVersion())) {
            headers.put("sdkVersion", properties.getSdkVersion().toString());
        }else {
            headers.put("sdkVersion", "1");
        }

        try {
            headers.put("syncPwd", RsaUtil.encryptByPublicKey(properties.getSyncPwd(), properties.getRsaPublicKey()));
        } catch (Exception e) {
            throw new RuntimeException("配置错误，请检查！");
        }

        return headers;
    }
}
