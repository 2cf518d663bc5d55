// Stand-in for the host IDE's usage statistics (kept in memory).
package com.intellij.internal.statistic

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object FeatureUsageLogger {
  class Event(val project: Project, val group: String, val eventId: String, val data: Map<String, Any>)

  val events = CopyOnWriteArrayList<Event>()

  fun log(project: Project, group: String, eventId: String, data: Map<String, Any>) {
    events += Event(project, group, eventId, data)
  }
}
