// Stand-in for the host IDE's collection helpers.
package com.intellij.util.containers

object ContainerUtil {
  @JvmStatic fun <T> addIfNotNull(list: MutableCollection<T>, value: T?) { if (value != null) list.add(value) }
  @JvmStatic fun <T> createMaybeSingletonList(value: T?): List<T> = if (value == null) emptyList() else listOf(value)
  @JvmStatic fun <T> filter(items: Collection<T>, condition: java.util.function.Predicate<in T>): List<T> = items.filter { condition.test(it) }
  @JvmStatic fun <T, R : Any> mapNotNull(items: Collection<T>, mapper: java.util.function.Function<in T, out R?>): List<R> = items.mapNotNull { mapper.apply(it) }
  @JvmStatic fun <T, R : Any> mapNotNull(items: Array<T>, mapper: java.util.function.Function<in T, out R?>): List<R> = items.mapNotNull { mapper.apply(it) }
}

fun <T> MutableCollection<T>.addIfNotNull(value: T?) { if (value != null) add(value) }
