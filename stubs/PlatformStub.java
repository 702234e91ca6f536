// Stand-in for the data-sync platform, which can't be had here. It starts RocketMQ 4.9.4's real name
// server (127.0.0.1:9876) and broker in process and serves on 127.0.0.1:8090: POST /topics/<topic>
// stores the JSON object posted and sends {"url":"http://127.0.0.1:8090/data/<id>"} to <topic>; a
// GET of that url answers the object when syncUid and syncPwd match its arguments, the password
// RSA-encrypted by the public key that it makes at start and writes to target/platform.pub.
// Run: java -cp "$(cat target/classpath.txt)" stubs/PlatformStub.java <uid> <pwd>

import ch.qos.logback.classic.Level;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.slf4j.LoggerFactory;

public class PlatformStub {

    static final String NAMESRV = "127.0.0.1:9876";
    static final Map<String, String> STORED = new ConcurrentHashMap<>();
    static final AtomicInteger IDS = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        String uid = args[0], pwd = args[1];
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT")).setLevel(Level.ERROR);

        NettyServerConfig namesrvNet = new NettyServerConfig();
        namesrvNet.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvNet);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr(NAMESRV);
        NettyServerConfig brokerNet = new NettyServerConfig();
        brokerNet.setListenPort(10911);
        MessageStoreConfig store = new MessageStoreConfig();
        Path storeDir = Files.createTempDirectory("platform-stub-store");
        store.setStorePathRootDir(storeDir.toString());
        store.setStorePathCommitLog(storeDir.resolve("commitlog").toString());
        store.setMappedFileSizeCommitLog(64 * 1024 * 1024);
        BrokerController broker = new BrokerController(brokerConfig, brokerNet, new NettyClientConfig(), store);
        broker.initialize();
        broker.start();

        DefaultMQProducer producer = new DefaultMQProducer("platform-stub");
        producer.setNamesrvAddr(NAMESRV);
        producer.start();

        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        Files.writeString(Path.of("target", "platform.pub"), publicKey);
        System.out.println("public key (also in target/platform.pub): " + publicKey);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        http.createContext("/topics/", exchange -> {
            String topic = exchange.getRequestURI().getPath().substring("/topics/".length());
            String id = String.valueOf(IDS.incrementAndGet());
            STORED.put(id, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            try {
                send(producer, new Message(topic, ("{\"url\":\"http://127.0.0.1:8090/data/" + id + "\"}").getBytes(StandardCharsets.UTF_8)));
                System.out.println("sent data " + id + " to topic " + topic);
                answer(exchange, "{\"id\":" + id + "}");
            } catch (Exception e) {
                System.out.println("send to topic " + topic + " failed: " + e);
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        http.createContext("/data/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/data/".length());
            String syncUid = exchange.getRequestHeaders().getFirst("syncUid");
            System.out.printf("GET data %s: syncUid=%s systemCode=%s instanceName=%s%n", id, syncUid,
                    exchange.getRequestHeaders().getFirst("systemCode"), exchange.getRequestHeaders().getFirst("instanceName"));
            if (!uid.equals(syncUid) || !pwd.equals(decrypt(keys, exchange.getRequestHeaders().getFirst("syncPwd")))) {
                answer(exchange, "{\"success\":false,\"msg\":\"syncUid or syncPwd is wrong\"}");
            } else {
                answer(exchange, "{\"success\":true,\"data\":" + STORED.get(id) + "}");
            }
        });
        http.start();
        System.out.println("platform stand-in ready: name server " + NAMESRV + ", HTTP 127.0.0.1:8090");
    }

    static String decrypt(KeyPair keys, String syncPwd) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(syncPwd)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static void answer(HttpExchange exchange, String json) throws java.io.IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static void send(DefaultMQProducer producer, Message message) throws Exception {
        // The broker's routes reach the name server some seconds after start: retry until then.
        for (int attempt = 1; ; attempt++) {
            try {
                producer.send(message);
                return;
            } catch (MQClientException e) {
                if (attempt == 30) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }
}
