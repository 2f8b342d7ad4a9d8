/*
 * Process-wide hub where next pushes an ActionData to all observers added through addSubscribe.
 * Because it is a PublishSubject, each observer gets only the messages sent after it subscribed.
 */
package mendel.vasilii.enumeratorwidget.reactive

import io.reactivex.subjects.PublishSubject

import mendel.vasilii.enumeratorwidget.data.ActionData

object ReactiveSubject {

    private val actionDataSubject = PublishSubject.create<ActionData>()

    infix fun addSubscribe(observer: ActionDataObserver) {
        actionDataSubject.subscribe(observer)
    }

    infix fun next(message: ActionData) {
        actionDataSubject.onNext(message)
    }

}
