/*
 * Single callback that receives each message forwarded by an observer.
 */
package mendel.vasilii.enumeratorwidget.reactive

interface ReactiveInterface<in T : Any> {
    fun onNext(message: T)
}
