/*
 * Starts a Spring Boot application whose component scanning and auto-configuration begin from this
 * class's package.
 */
package com.drasalin.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例宿主应用：引入 starter 即获得框架的全部能力。
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
