/*
 * Minimal Spring Boot application the tests launch, with one nested component bean, to check
 * gutter markers on nested classes.
 */
package com.intellij.spring.boot.run.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

@SpringBootApplication
public class SampleApp {
  public static void main(String[] args) {
    SpringApplication.run(SampleApp.class, args);
  }

  @Component
  static class Nested {
  }
}
