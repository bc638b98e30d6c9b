/*
 * Runnable subtype used as the step type that NAsync and OneCall accept.
 */
package com.renravik.vrxt

interface NRun : Runnable {
    override fun run()
}
