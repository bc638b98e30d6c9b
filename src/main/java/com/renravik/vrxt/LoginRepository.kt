/*
 * Declares LoginRepository with an empty nested LoginResponse class.
 */
package com.renravik.vrxt

class LoginRepository {
    class LoginResponse
}
