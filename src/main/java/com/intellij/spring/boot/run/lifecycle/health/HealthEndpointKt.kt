package com.intellij.spring.boot.run.lifecycle.health
