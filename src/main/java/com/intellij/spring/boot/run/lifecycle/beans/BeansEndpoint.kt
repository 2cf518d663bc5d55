package com.intellij.spring.boot.run.lifecycle.beans

import com.intellij.spring.boot.run.lifecycle.Endpoint
import com.intellij.spring.boot.run.lifecycle.beans.model.LiveBeansModel

/**
 * The beans of the running application; shown in the editor gutter, not in a tab.
 */
class BeansEndpoint : Endpoint<LiveBeansModel>("beans") {
  override fun parseData(data: Any?): LiveBeansModel? = LiveBeansModel.parse(data)
}
