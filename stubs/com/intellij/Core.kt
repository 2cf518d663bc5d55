// Stand-in for the host IDE's core utilities (keys, user data, pairs, disposal, icon loading).
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.awt.AlphaComposite
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import javax.swing.ImageIcon

class Key<T> private constructor(private val name: String) {
  override fun toString() = name
  companion object {
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

/**
 * No equals or hashCode here, so pairs of equal values differ, unlike the platform's Pair, which
 * compares both parts.
 */
class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
  companion object {
    @JvmStatic fun <A, B> create(first: A, second: B) = Pair(first, second)
  }
}

class Ref<T>(private var value: T? = null) {
  fun get(): T? = value
  fun set(value: T?) { this.value = value }
}

object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()
  private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

  @JvmStatic fun register(parent: Disposable, child: Disposable) {
    synchronized(this) {
      // A child of an already disposed parent is disposed at once here, whereas the platform's
      // Disposer throws instead.
      if (parent in disposed) { dispose(child); return }
      children.getOrPut(parent) { ArrayList() }.add(child)
    }
  }

  @JvmStatic fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }

  @JvmStatic fun dispose(disposable: Disposable) {
    val list = synchronized(this) {
      if (!disposed.add(disposable)) return
      children.remove(disposable) ?: emptyList<Disposable>()
    }
    list.asReversed().forEach { dispose(it) }
    disposable.dispose()
  }
}

object IconLoader {
  @JvmStatic fun getIcon(path: String, aClass: Class<*>): Icon = ImageIcon(aClass.getResource(path) ?: error("no icon $path"))

  @JvmStatic fun getTransparentIcon(icon: Icon, alpha: Float): Icon = object : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
      val g2 = g.create() as Graphics2D
      g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha)
      icon.paintIcon(c, g2, x, y)
      g2.dispose()
    }
    override fun getIconWidth() = icon.iconWidth
    override fun getIconHeight() = icon.iconHeight
  }
}
