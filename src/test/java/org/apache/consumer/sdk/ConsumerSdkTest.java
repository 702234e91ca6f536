package org.apache.consumer.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Cipher;
import org.apache.consumer.sdk.config.RunBaseProperties;
import org.apache.consumer.sdk.util.HeaderUtil;
import org.apache.consumer.sdk.web.MsgResult;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The SDK as an app takes it in, with a real name server; a JDK HttpServer on 127.0.0.1 stands in for the detail url. */
@SpringBootTest(classes = ConsumerSdkTest.App.class, properties = {
        "run.base.sync_uid=uid", "run.base.sync_pwd=pwd", "run.base.system_code=SYS", "run.base.topic[0]=T1"})
class ConsumerSdkTest {

    // Made in settings; the public half configures the SDK and the private half decrypts the
    // syncPwd header in the test.
    static KeyPair keys;
    // Kept so reset can restore it after a test replaces the key with an invalid one.
    static String publicKey;
    static HttpServer server;
    static NamesrvController namesrv;
    // Overwritten on every request, so it holds only the headers of the last call.
    static Map<String, List<String>> requestHeaders;
    // Sent with status 200 whatever path is requested.
    static String answer;
    // Stays null unless the listener ran without throwing.
    static MsgResult received;
    // When set, the listener throws it in place of recording data.
    static RuntimeException listenerFailure;

    // Component scanning starts at this class's package, org.apache.consumer.sdk, so the SDK's
    // beans under that package are picked up alongside the listener below.
    @SpringBootApplication
    static class App {
        @Bean
        RunTyMqListener listener() {
            // The check comes before the assignment, so a failing call leaves received at its
            // earlier value.
            return data -> {
                if (listenerFailure != null) {
                    throw listenerFailure;
                }
                received = data;
            };
        }
    }

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        NettyServerConfig nettyConfig = new NettyServerConfig();
        // Port 0 lets the name server bind any free port, which localListenPort reports once it
        // has started.
        nettyConfig.setListenPort(0);
        namesrv = new NamesrvController(new NamesrvConfig(), nettyConfig);
        namesrv.initialize();
        namesrv.start();
        // The supplier runs when the property is read, so it yields the bound port and not 0.
        registry.add("run.base.mq_server", () -> "127.0.0.1:" + namesrv.getRemotingServer().localListenPort());
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        registry.add("run.base.rsa_public_key", () -> publicKey);
    }

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 picks a free port; deliver reads it back through getAddress to build the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same reply, and the headers are stored first so the tests can check
        // what the SDK sent.
        server.createContext("/", exchange -> {
            requestHeaders = exchange.getRequestHeaders();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        namesrv.shutdown();
    }

    @Autowired
    ConsumerListener<?> consumerListener;
    @Autowired
    RunBaseProperties properties;
    @Autowired
    HeaderUtil headerUtil;

    // The context and its properties bean are shared by every test, so each field a test changes
    // is set back here; otherwise a topic list or bad key left behind would break later tests.
    // isTestSub and sdkVersion are not reset here, and the one test that sets them clears them
    // itself.
    @BeforeEach
    void reset() {
        properties.setTopic(List.of("T1"));
        properties.setMqInstanceName(null);
        properties.setMqFromWhere(null);
        properties.setMqFromTime(null);
        properties.setSyncUid("uid");
        properties.setRsaPublicKey(publicKey);
        received = null;
        listenerFailure = null;
        answer = "{\"success\":true,\"data\":{\"id\":7,\"name\":\"n\",\"tags\":[\"a\"]}}";
    }

    // Does not call start on the consumer; the tests only read the settings and listener that
    // prepareStart gave it.
    DefaultMQPushConsumer start() {
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("group");
        consumerListener.prepareStart(consumer);
        return consumer;
    }

    // Skips the broker by handing one message straight to the registered listener, with null as
    // the consume context.
    ConsumeConcurrentlyStatus deliver(DefaultMQPushConsumer consumer, String topic) {
        MessageExt message = new MessageExt();
        message.setTopic(topic);
        message.setBody(("{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/detail/1\"}").getBytes(StandardCharsets.UTF_8));
        return ((MessageListenerConcurrently) consumer.getMessageListener()).consumeMessage(List.of(message), null);
    }

    // The JDK Headers class normalizes key case on both put and get, so mixed-case names match; a
    // header missing from the last request makes get return null and this line throw
    // NullPointerException.
    String header(String name) {
        return requestHeaders.get(name).get(0);
    }

    // Expects the data map to reach the listener unchanged. The request must carry the configured
    // uid and system code, sdkVersion 1 and instanceName UID_PWD, with nothing appended because no
    // instance name is set, and syncPwd must decrypt with the private key to the configured
    // password.
    @Test
    void deliversDetailDataWithSignedHeaders() throws Exception {
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, deliver(start(), "T1"));
        assertEquals(Map.of("id", 7, "name", "n", "tags", List.of("a")), received);
        assertEquals("uid", header("syncUid"));
        assertEquals("SYS", header("systemCode"));
        assertEquals("1", header("sdkVersion"));
        assertEquals("UID_PWD", header("instanceName"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertEquals("pwd", new String(cipher.doFinal(Base64.getDecoder().decode(header("syncPwd"))), StandardCharsets.UTF_8));
    }

    // Runs three cases on one consumer: a reply with success false gives RECONSUME_LATER and never
    // calls the listener, and an empty data object is acknowledged.
    @Test
    void failuresAreConsumedAgainLater() {
        DefaultMQPushConsumer consumer = start();
        answer = "{\"success\":false,\"msg\":\"denied\"}";
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, deliver(consumer, "T1"));
        assertNull(received);
        answer = "{\"success\":true,\"data\":{}}";
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, deliver(consumer, "T1"));
        // Still null, so empty data is acknowledged without reaching the listener.
        assertNull(received);
        answer = "{\"success\":true,\"data\":{\"id\":7}}";
        listenerFailure = new IllegalStateException("app failed");
        // The listener's exception comes back as a status and does not propagate out of
        // consumeMessage.
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, deliver(consumer, "T1"));
    }

    // An entry of the form topic@@code subscribes only the topic part and sends that code as
    // systemCode. T2@@B sends B, while T3, which has no suffix, falls back to
    // run.base.system_code, SYS.
    @Test
    void subscribesEachTopicAndSendsItsSystem() {
        properties.setTopic(List.of("T1@@A", "T2@@B", "T3"));
        DefaultMQPushConsumer consumer = start();
        assertEquals(Set.of("T1", "T2", "T3"), consumer.getDefaultMQPushConsumerImpl().getSubscriptionInner().keySet());
        deliver(consumer, "T3");
        assertEquals("SYS", header("systemCode"));
        deliver(consumer, "T2");
        assertEquals("B", header("systemCode"));
        // T4 was never subscribed, yet its message still succeeds and uses the default system
        // code.
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, deliver(consumer, "T4"));
        assertEquals("SYS", header("systemCode"));
    }

    // The instance name becomes UID_PWD_ followed by the configured name, and the message model is
    // broadcasting.
    @Test
    void startsFromInstanceNameModelAndPosition() {
        properties.setMqInstanceName("node1");
        properties.setMqFromWhere("CONSUME_FROM_TIMESTAMP");
        properties.setMqFromTime("2026-01-02 03:04:05");
        DefaultMQPushConsumer consumer = start();
        assertEquals("UID_PWD_node1", consumer.getInstanceName());
        assertEquals(MessageModel.BROADCASTING, consumer.getMessageModel());
        assertEquals(ConsumeFromWhere.CONSUME_FROM_TIMESTAMP, consumer.getConsumeFromWhere());
        // The setting 2026-01-02 03:04:05 reaches RocketMQ in the yyyyMMddHHmmss form,
        // 20260102030405.
        assertEquals("20260102030405", consumer.getConsumeTimestamp());

        properties.setMqFromTime("yesterday");
        assertEquals("时间格式错误,请填写正确的格式：yyyy-MM-dd HH:mm:ss", assertThrows(RuntimeException.class, this::start).getMessage());
        properties.setMqFromTime(null);
        assertEquals("请配置开始消费的时间点,时间格式：yyyy-MM-dd HH:mm:ss", assertThrows(RuntimeException.class, this::start).getMessage());

        properties.setMqFromWhere("LATEST");
        // An unrecognized from-where value, LATEST here, falls back to CONSUME_FROM_FIRST_OFFSET
        // and does not throw.
        assertEquals(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET, start().getConsumeFromWhere());
    }

    // isTestSub and sdkVersion are sent as strings when they are set.
    @Test
    void headerUtilRejectsBadConfigAndFillsDefaults() {
        properties.setIsTestSub("1");
        properties.setSdkVersion(2);
        Map<String, String> headers = headerUtil.getHeader("X");
        assertEquals("1", headers.get("isTestSub"));
        assertEquals("2", headers.get("sdkVersion"));
        properties.setIsTestSub(null);
        properties.setSdkVersion(null);
        // With isTestSub null, the key is left out entirely and is not sent as empty.
        assertFalse(headerUtil.getHeader().containsKey("isTestSub"));

        properties.setSyncUid("");
        assertEquals("配置错误，请检查！", assertThrows(RuntimeException.class, headerUtil::getHeader).getMessage());
        properties.setSyncUid("uid");
        properties.setRsaPublicKey("not a key");
        // An empty syncUid and a public key that fails to parse both end in the same configuration
        // error.
        assertEquals("配置错误，请检查！", assertThrows(RuntimeException.class, headerUtil::getHeader).getMessage());
    }
}
