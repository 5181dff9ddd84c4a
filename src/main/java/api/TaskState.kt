/*
 * Holds one BehaviorSubject per account operation, each starting at Outcome.Idle, so a new
 * subscriber immediately receives the latest outcome.
 */
package api

import model.LoginResponse
import model.SignupResponse
import rx.subjects.BehaviorSubject

class TaskState {
    val loginState: BehaviorSubject<Outcome<LoginResponse, HttpError>> =
        BehaviorSubject.create(Outcome.Idle)

    val logoutState: BehaviorSubject<Outcome<LoginResponse, HttpError>> =
        BehaviorSubject.create(Outcome.Idle)

    val signupState: BehaviorSubject<Outcome<SignupResponse, HttpError>> =
        BehaviorSubject.create(Outcome.Idle)
}
