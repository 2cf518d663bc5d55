package com.intellij.spring.boot.run.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The sample Spring Boot app with the actuator that the example and the tests run.
 */
@SpringBootApplication
public class SampleApp {
  public static void main(String[] args) {
    SpringApplication.run(SampleApp.class, args);
  }
}
