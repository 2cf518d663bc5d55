/*
 * Endpoint with id beans whose data LiveBeansModel.parse turns into a bean model, or null when it
 * cannot be read.
 */
package com.intellij.spring.boot.run.lifecycle.beans

import com.intellij.spring.boot.run.lifecycle.Endpoint
import com.intellij.spring.boot.run.lifecycle.beans.model.LiveBeansModel

class BeansEndpoint : Endpoint<LiveBeansModel>("beans") {
  override fun parseData(data: Any?): LiveBeansModel? = LiveBeansModel.parse(data)
}
