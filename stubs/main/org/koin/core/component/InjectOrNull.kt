// Stand-in for a Koin function that no released Koin has: a lazy lookup that gives null when
// nothing is registered.
package org.koin.core.component

inline fun <reified T : Any> KoinComponent.injectOrNull(): Lazy<T?> = lazy { getKoin().getOrNull<T>() }
