package api

import model.LoginRequest
import model.LoginResponse
import model.SignupRequest
import model.SignupResponse
import model.Token

/**
 * The work TaskRunner.execute knows. Data classes, so equal requests have equal keys.
 */
data class LoginTask(val request: LoginRequest) : Task<LoginResponse>

data class LogoutTask(val token: Token) : Task<Unit>

data class SignupTask(val request: SignupRequest) : Task<SignupResponse>
