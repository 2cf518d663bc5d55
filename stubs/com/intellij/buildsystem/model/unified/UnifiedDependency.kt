// Stand-in for the host's build-system-neutral dependency.
package com.intellij.buildsystem.model.unified

class UnifiedDependency(val groupId: String?, val artifactId: String?, val version: String?, val scope: String?)
