// The shortest app that takes the consumer SDK in: it scans org.apache.consumer.sdk and prints each
// detail that reaches its RunTyMqListener. Settings: application.properties beside this file.

import org.apache.consumer.sdk.RunTyMqListener;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication(scanBasePackages = "org.apache.consumer.sdk", proxyBeanMethods = false)
public class ExampleApp {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApp.class, args);
    }

    @Bean
    RunTyMqListener printer() {
        return data -> System.out.println("example received: " + data);
    }
}
