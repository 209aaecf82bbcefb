/*
 * Base for the SDK's operations: a subclass supplies either a one-shot Single through execute or a
 * stream through stream, and asSingle or asFlowable wraps it with error mapping, logging and
 * scheduling on the call executor, then returns it as a Callable. When a session handler was
 * given, an ApiUnauthorizedException first runs that handler and is then reported as a
 * SessionClosedException. SingleCall and FlowableCall track a PENDING, RUNNING, COMPLETED state
 * and keep the subscription handle, so the caller can run the work blocking, with a callback or as
 * an Rx type, and cancel it.
 */
package com.solraria.kaas.library.e;

import com.solraria.kaas.core.repository.exception.ApiUnauthorizedException;
import com.solraria.kaas.library.Callable;
import com.solraria.kaas.library.Callback;
import com.solraria.kaas.library.exception.SessionClosedException;
import timber.log.Timber;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Subscription;

abstract class ConnectionOperation<T, Params> {

    private final com.solraria.kaas.library.d.CallExecutor executor;
    /**
     * Null when built with the one-argument constructor; unauthorized errors then pass through
     * unchanged.
     */
    private final CloseSession sessionHandler;

    ConnectionOperation(com.solraria.kaas.library.d.CallExecutor executor) {
        this.executor = executor;
        this.sessionHandler = null;
    }

    ConnectionOperation(com.solraria.kaas.library.d.CallExecutor executor, CloseSession sessionHandler) {
        this.executor = executor;
        this.sessionHandler = sessionHandler;
    }

    /**
     * Default for operations that only produce one result; calling asFlowable on such an operation
     * throws this at once, before anything is scheduled.
     */
    protected Flowable<T> stream(Params params) {
        throw new UnsupportedOperationException("Method not found in implementation");
    }

    /**
     * Default for stream-only operations; asSingle on them throws this on the caller's thread.
     */
    protected Single<T> execute(Params params) {
        throw new UnsupportedOperationException("Method not found in implementation");
    }

    public Callable<T, Single<T>> asSingle(final Params params) {
        // execute is called here, on the caller's thread, when the Callable is built; only the
        // returned Single is deferred, so checks a subclass makes before building its Single
        // happen now, not at subscribe time.
        Single<T> result = execute(params)
                .onErrorResumeNext(throwable -> {
                    // an unauthorized response is passed to the session handler and reported as a closed session
                    if (throwable instanceof ApiUnauthorizedException && sessionHandler != null) {
                        // The close runs to its end before the error is raised; if the close
                        // itself fails, its error is what the caller sees instead.
                        return sessionHandler.execute(null).flatMap(prev -> Single.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first")));
                    } else {
                        return Single.error(throwable);
                    }
                })
                .doOnError(throwable -> {
                    // Timber.tag applies only to the next log call on this thread, so it is set
                    // again in each callback.
                    Timber.tag(tag());
                    if (null != params) {
                        Timber.e(throwable, "Error: %s.\nParams: %s", throwable.getClass().getCanonicalName(), params.toString());
                    } else {
                        Timber.e(throwable, "Error: %s.", throwable.getClass().getCanonicalName());
                    }
                })
                .doOnSuccess(result1 -> {
                    Timber.tag(tag());
                    if (null != params) {
                        Timber.i("Success.\nParams: %s.\nResult: %s", params.toString(), result1.toString());
                    } else {
                        Timber.i("Success.\nResult: %s", result1.toString());
                    }
                })
                .doOnDispose(() -> {
                    Timber.tag(tag());
                    if (null != params) {
                        Timber.w("Aborted.\nParams: %s", params.toString());
                    } else {
                        Timber.w("Aborted");
                    }
                })
                .compose(upstream -> upstream.subscribeOn(Schedulers.from(executor)));
        return new SingleCall(result);
    }

    protected abstract String tag();

    public Callable<T, Flowable<T>> asFlowable(final Params params) {
        Flowable<T> result = stream(params)
                .onErrorResumeNext(throwable -> {
                    // an unauthorized response is passed to the session handler and reported as a closed session
                    if (throwable instanceof ApiUnauthorizedException && sessionHandler != null) {
                        // toFlowable turns the close result into a single item so flatMap can
                        // replace it with the error.
                        return sessionHandler.execute(null).toFlowable().flatMap(prev -> Flowable.error(new SessionClosedException("SDK session is closed, call KAAS#openSession() first")));
                    } else {
                        return Flowable.error(throwable);
                    }
                })
                .doOnError(throwable -> {
                    Timber.tag(tag());
                    if (null != params) {
                        Timber.e(throwable, "Error: %s.\nParams: %s", throwable.getClass().getCanonicalName(), params.toString());
                    } else {
                        Timber.e(throwable, "Error: %s.", throwable.getClass().getCanonicalName());
                    }
                })
                .doOnNext(result1 -> {
                    Timber.tag(tag());
                    if (null != params) {
                        Timber.i("Success.\nParams: %s.\nResult: %s", params.toString(), result1.toString());
                    } else {
                        Timber.i("Success.\nResult: %s", result1.toString());
                    }
                })
                .doOnCancel(() -> {
                    Timber.tag(tag());
                    if (null != params) {
                        Timber.w("Aborted.\nParams: %s", params.toString());
                    } else {
                        Timber.w("Aborted");
                    }
                })
                .compose(upstream -> upstream.subscribeOn(Schedulers.from(executor)));
        return new FlowableCall(result);
    }

    /**
     * Wraps one prepared Single; state and the handle are volatile because doFinally writes them
     * from the executor thread while the caller reads them.
     */
    final class SingleCall implements Callable<T, Single<T>> {

        private final Single<T> source;
        private volatile Disposable disposable;
        private volatile State state;

        SingleCall(final Single<T> source) {
            this.state = State.PENDING;
            this.source = source;
        }

        @Override
        public final T sync() throws Throwable {
            // State turns RUNNING only once the subscription starts, inside doOnSubscribe, so the
            // check sees PENDING or COMPLETED before the first run.
            checkStateNotRunning(state);
            // blockingGet parks the calling thread until the executor delivers the result and
            // rethrows an error, wrapping checked exceptions in a RuntimeException.
            return source.doOnSubscribe(d -> {
                this.disposable = d;
                this.state = State.RUNNING;
            }).doFinally(() -> {
                this.state = State.COMPLETED;
            }).blockingGet();
        }

        @Override
        public final void async(final Callback<T> callback) {
            if (callback == null) {
                throw new IllegalArgumentException("callback is null");
            }
            checkStateNotRunning(state);
            // Set before subscribing so that a doFinally already running on the executor cannot
            // have its COMPLETED overwritten by a late RUNNING.
            this.state = State.RUNNING;

            // There is no observeOn, so both callback methods are called on the executor thread,
            // not on the thread that called async.
            this.disposable = source.doFinally(() -> {
                this.state = State.COMPLETED;
            }).subscribe(callback::onSuccess, callback::onFailure);
        }

        @Override
        public final State getState() {
            return state;
        }

        @Override
        public final void cancel() {
            // The state becomes COMPLETED even when nothing was subscribed, so cancelling a
            // PENDING call also marks it done.
            this.state = State.COMPLETED;
            if (null != disposable) {
                if (!disposable.isDisposed()) {
                    // Disposing a live subscription triggers the base class's Aborted log through
                    // doOnDispose.
                    disposable.dispose();
                }
                // Dropping the handle makes a second cancel do nothing beyond the state write.
                disposable = null;
            }
        }

        @Override
        public final Single<T> reactivex() {
            checkStateNotRunning(state);
            // Returns a cold Single: nothing runs and state stays PENDING until the caller
            // subscribes, and each new subscription overwrites the stored handle.
            return source.doOnSubscribe(d -> {
                this.disposable = d;
                this.state = State.RUNNING;
            }).doFinally(() -> {
                this.state = State.COMPLETED;
            });
        }

    }

    /**
     * Keeps two handles: the Disposable from async and the Subscription from reactivex, since a
     * Flowable subscriber receives a Subscription; cancel clears both.
     */
    final class FlowableCall implements Callable<T, Flowable<T>> {

        private final Flowable<T> source;
        private volatile State state;
        private volatile Disposable disposable;
        private volatile Subscription subscription;

        FlowableCall(final Flowable<T> source) {
            this.state = State.PENDING;
            this.source = source;
        }

        @Override
        public final T sync() throws Throwable {
            // A stream may emit many items, so no single value can be returned here.
            throw new UnsupportedOperationException("This method may emit multiple values, use asynchronous execution");
        }

        @Override
        public final void async(final Callback<T> callback) {
            if (callback == null) {
                throw new IllegalArgumentException("callback is null");
            }
            checkStateNotRunning(state);
            this.state = State.RUNNING;

            // Each item goes to onSuccess, so the callback can be called many times before the
            // stream ends or fails.
            this.disposable = source.doFinally(() -> {
                this.state = State.COMPLETED;
            }).subscribe(callback::onSuccess, callback::onFailure);
        }

        @Override
        public final State getState() {
            return state;
        }

        @Override
        public final void cancel() {
            this.state = State.COMPLETED;
            if (null != disposable) {
                if (!disposable.isDisposed()) {
                    disposable.dispose();
                }
                disposable = null;
            }
            if (null != subscription) {
                // This is how a stream taken through reactivex is stopped; it triggers the
                // doOnCancel log.
                subscription.cancel();
                subscription = null;
            }
        }

        @Override
        public final Flowable<T> reactivex() {
            checkStateNotRunning(state);
            return source.doOnSubscribe(s -> {
                subscription = s;
                state = State.RUNNING;
            }).doFinally(() -> {
                this.state = State.COMPLETED;
            });
        }
    }
}
