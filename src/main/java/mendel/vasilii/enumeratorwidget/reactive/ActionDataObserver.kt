/*
 * Adapts an RxJava Observer to ReactiveInterface: each ActionData is forwarded to mAction, and the
 * Disposable kept from onSubscribe is disposed on completion.
 */
package mendel.vasilii.enumeratorwidget.reactive

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import mendel.vasilii.enumeratorwidget.data.ActionData

class ActionDataObserver(private val mAction: ReactiveInterface<ActionData>) : Observer<ActionData> {

    private lateinit var mDisposable: Disposable

    override fun onComplete() {
        mDisposable.dispose()
    }

    override fun onSubscribe(d: Disposable) {
        mDisposable = d
    }

    override fun onNext(message: ActionData) {
        mAction.onNext(message)
    }

    // Errors are ignored.
    override fun onError(e: Throwable) {
    }

}
