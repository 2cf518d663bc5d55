package com.intellij.spring.boot.run

import com.intellij.openapi.util.Key

import kotlin.jvm.JvmField

@JvmField
val JMX_CONFIGURATION: Key<SpringBootJmxConfiguration> = Key.create<SpringBootJmxConfiguration>("SPRING_BOOT_JMX_CONFIGURATION")

@JvmField
val CONFIGURATION_DESCRIPTOR: Key<SpringBootConfigurationDescriptor> = Key.create<SpringBootConfigurationDescriptor>("SPRING_BOOT_CONFIGURATION_DESCRIPTOR")
