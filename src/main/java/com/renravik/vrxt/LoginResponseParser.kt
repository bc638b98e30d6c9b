/*
 * Returns a default-constructed LoginResponse without reading from the stream.
 */
package com.renravik.vrxt

import java.io.InputStream

class LoginResponseParser {
    fun parse(inputStream: InputStream): LoginRepository.LoginResponse {
        q.m("input stream")
        return LoginRepository.LoginResponse()
    }
}
