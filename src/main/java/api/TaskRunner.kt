/*
 * Runs the login, logout and signup tasks on the io scheduler and reports progress to the matching
 * TaskState subject. execute builds the request block for the task type and passes it to
 * startTask. startTask ignores the call if a task with the same string form is already registered;
 * otherwise it builds an Observable that runs executeTask. executeTask emits Loading, then Failure
 * with the error or Empty on success.
 */
package api

import app.deeplink.logWarning
import app.deeplink.recordException
import model.User
import rx.Observable
import rx.Observer
import rx.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap

class TaskRunner(
    private val http: HttpConfig,
    val store: SessionStore,
    private val taskState: TaskState
) {
    // Tasks are removed on the io thread, so the map is a concurrent one.
    private val runningTasks = ConcurrentHashMap<String, Observable<*>>()

    private fun <T, L, R> startTask(task: Task<T>,
                                    observer: Observer<*>,
                                    block: () -> Either<L, R>) {

        // Tasks are deduplicated by their string form, so two tasks that print alike count as one
        // running task.
        val id = task.toString()

        // Run a task only if there is no other running task
        if (runningTasks[id] == null) {

            // Exceptions from the block or observer are recorded and sent to onError for logging;
            // the task observer gets no Failure for them.
            val observable = Observable.create<Unit> { subscriber ->
                try {
                    executeTask(task, observer, block)
                    subscriber.onNext(Unit)
                    subscriber.onCompleted()
                } catch (t: Throwable) {
                    subscriber.onError(t)
                    t.recordException()
                }
            }.doOnUnsubscribe {
                // The subscriber made by subscribe() unsubscribes after its terminal event, so
                // this frees the id once the task ends and lets it run again.
                removeTask(id)
            }.subscribeOn(Schedulers.io())
            // Registered before subscribing, so the entry exists before the io thread can finish
            // and remove it.
            runningTasks[id] = observable

            observable
                .subscribe(
                    { onTaskComplete(it) },
                    { logTaskError(it) }
                )
        }
    }

    private fun removeTask(id: String) {
        runningTasks.remove(id)
    }

    private fun onTaskComplete(unit: Unit) {
        // nothing
    }

    private fun logTaskError(t: Throwable) {
        "tasks execute error $t".logWarning()
    }

    private fun <T, L, R> executeTask(task: Task<T>,
                                      observer: Observer<*>,
                                      block: () -> Either<L, R>) {

        // Unchecked cast: the observer passed in must accept Outcome values for this task.
        observer as Observer<Outcome<Task<T>, L>>
        observer.onNext(Outcome.Loading)
        // The success value is discarded; observers learn of success only through Empty.
        when (val result = block()) {
            is Either.Left -> observer.onNext(Outcome.Failure(task, result.value))
            is Either.Right -> observer.onNext(Outcome.Empty)
        }
    }

    fun <A> execute(task: Task<A>) {
        // Unknown task types throw on the caller's thread, before any Observable is created.
        when (task) {

            is LoginTask -> {
                startTask(task, taskState.loginState) {
                    // On success the user is saved before the observer sees Empty; a null logoUrl
                    // or recorderLayout is stored as an empty string.
                    login(http, task.request).flatMap { loginResponse ->
                        store.saveUser(User(
                            loginResponse.token,
                            loginResponse.email,
                            loginResponse.username,
                            loginResponse.logoUrl ?: "",
                            loginResponse.recorderLayout ?: "",
                            loginResponse.sendCodeWithRing,
                            loginResponse.emailConfirmed,
                            loginResponse.handles?.toList(),
                            false))
                        right(Unit)
                    }
                }
            }

            is LogoutTask -> {
                startTask(task, taskState.logoutState) {
                    logout(http, task.token).flatMap {
                        right(store.clearUser())
                    }.let {
                        // Any logout failure becomes a generic InvalidContent error, so the
                        // original cause never reaches the observer.
                        when (it) {
                            is Either.Left -> {
                                Either.Left(HttpError.InvalidContent("Logout error"))
                            }
                            is Either.Right -> it
                        }
                    }
                }
            }

            is SignupTask -> {
                startTask(task, taskState.signupState) {
                    // Same as login, except the argument login fills from emailConfirmed is always
                    // false here.
                    signup(http, task.request).flatMap { signupResponse ->
                        store.saveUser(User(
                            signupResponse.token,
                            signupResponse.email,
                            signupResponse.username,
                            signupResponse.logoUrl ?: "",
                            signupResponse.recorderLayout ?: "",
                            signupResponse.sendCodeWithRing,
                            false,
                            signupResponse.handles?.toList(),
                            false))
                        right(Unit)
                    }
                }
            }

            else -> throw NotImplementedError("Unknown task: $task")
        }
    }
}
