// Stand-in for the host IDE's frame events, told to the listeners that plugin.xml registers on this topic.
package com.intellij.ide

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project

interface FrameStateListener {
  fun onFrameDeactivated(project: Project)

  companion object {
    @JvmStatic fun frameDeactivated(project: Project) = PluginDescriptor.listeners(FrameStateListener::class.java.name)
      .forEach { (Class.forName(it).getDeclaredConstructor().newInstance() as FrameStateListener).onFrameDeactivated(project) }
  }
}
