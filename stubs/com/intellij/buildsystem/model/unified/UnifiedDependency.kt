// Stand-in for the host's bundled build-system dependency.
package com.intellij.buildsystem.model.unified

class UnifiedDependency(val groupId: String?, val artifactId: String?, val version: String?, val scope: String?)
