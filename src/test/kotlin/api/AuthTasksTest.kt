/*
 * Runs the signup, login and logout tasks through the app container against a local stub server.
 * It checks both what is stored for the user and how failed requests become the errors the screens
 * receive. Each test starts a fresh server and points the app at it through a system property. It
 * then runs a task and blocks on that task's state subject until a final outcome arrives.
 */
package api

import android.app.Application
import app.AppContainer
import model.LoginRequest
import model.SignupRequest
import model.Token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rx.subjects.BehaviorSubject
import stubserver.StubServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AuthTasksTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var container: AppContainer

    @Before
    fun startServer() {
        // The port is read back from httpPort(), so the URL below is built from it rather than
        // fixed.
        server = StubServer.start(0, 0)
        System.setProperty("galrinex.server.http", "http://127.0.0.1:${server.httpPort()}")
        container = AppContainer.from(context)
    }

    @After
    fun stopServer() {
        // Cleared so that a later test class does not inherit an address pointing at a stopped
        // server.
        System.clearProperty("galrinex.server.http")
        server.stop()
    }

    /** Runs the task and waits for its final outcome, as the screens see it. */
    private fun <T> run(state: BehaviorSubject<Outcome<T, HttpError>>, task: Task<*>): Outcome<T, HttpError> {
        // The subject replays its latest value, so resetting it to Idle stops an Empty or Failure
        // left by an earlier run from being taken as this run's result.
        state.onNext(Outcome.Idle)
        container.perform(task)
        // Only Empty (success) and Failure end a run, and any state in between is skipped. The
        // timeout makes a hung task fail the test instead of blocking it.
        return state.filter { it is Outcome.Empty || it is Outcome.Failure<*, *> }
            .timeout(10, TimeUnit.SECONDS).toBlocking().first()
    }

    private fun signupRequest(username: String, email: String) = SignupRequest(
        username, email, "secret1", "en", System.currentTimeMillis(), true)

    @Test
    fun signupLogoutAndLoginStoreAndClearTheUser() {
        assertEquals(Outcome.Empty, run(container.taskState.signupState, SignupTask(signupRequest("anna", "anna@mail.example"))))
        val signedUp = container.store.loadUser()!!
        assertEquals("anna", signedUp.username)
        assertFalse(signedUp.emailConfirmed)
        assertTrue(signedUp.token.isNotEmpty())

        assertEquals(Outcome.Empty, run(container.taskState.logoutState, LogoutTask(Token(signedUp.token))))
        assertNull(container.store.loadUser())

        assertEquals(Outcome.Empty, run(container.taskState.loginState, LoginTask(LoginRequest("anna@mail.example", "secret1"))))
        assertEquals("anna", container.store.loadUser()!!.username)
    }

    @Test
    fun failuresReachTheScreensAsHttpErrorsAndDomainErrors() {
        // Its outcome is not checked here; the loadUser()!! below throws if this signup stored no
        // user.
        run(container.taskState.signupState, SignupTask(signupRequest("bob", "bob@mail.example")))
        val user = container.store.loadUser()!!

        // Same username with a different email: the server's conflict body reaches the caller as a
        // BadRequest carrying its code.
        val conflict = run(container.taskState.signupState, SignupTask(signupRequest("bob", "other@mail.example")))
        val taken = toDomainError((conflict as Outcome.Failure).error) as DomainError.BadRequest
        assertEquals("security.signup_conflicting_username", taken.body!!.code)

        val wrongPassword = run(container.taskState.loginState, LoginTask(LoginRequest("bob", "nope")))
        val forbidden = toDomainError((wrongPassword as Outcome.Failure).error) as DomainError.Forbidden
        assertEquals("invalid_credentials", forbidden.body!!.code)

        // A rejected logout leaves the stored user in place, as the last assertion checks.
        val badLogout = run(container.taskState.logoutState, LogoutTask(Token("not-a-token")))
        assertEquals(HttpError.InvalidContent("Logout error"), (badLogout as Outcome.Failure).error)
        assertEquals(user, container.store.loadUser())
    }

    @Test
    fun unreachableServerAndErrorBodiesMapToTheirDomainErrors() {
        // Changed after the container exists, so this login is sent to a port where nothing is
        // expected to listen.
        System.setProperty("galrinex.server.http", "http://127.0.0.1:1")
        val offline = run(container.taskState.loginState, LoginTask(LoginRequest("bob", "secret1")))
        assertTrue(toDomainError((offline as Outcome.Failure).error) is DomainError.ConnectionProblem)

        val headers = okhttp3.Headers.of()
        // A JSON error body is parsed into the domain error, and an empty body leaves it null. A
        // non-JSON body falls back to Unknown even for 403, and 404 has no case of its own.
        assertEquals("security.x", (toDomainError(HttpError.FailedResponse(400, headers, """{"code":"security.x"}""")) as DomainError.BadRequest).body!!.code)
        assertNull((toDomainError(HttpError.FailedResponse(500, headers, "")) as DomainError.ServerError).body)
        assertTrue(toDomainError(HttpError.FailedResponse(403, headers, "<html>")) is DomainError.Unknown)
        assertEquals(DomainError.MethodNotAllowed, toDomainError(HttpError.FailedResponse(405, headers, "")))
        assertTrue(toDomainError(HttpError.FailedResponse(404, headers, "")) is DomainError.Unknown)
    }
}
