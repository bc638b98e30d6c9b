/*
 * Pairs a work step with the step run after it, as one entry of a call chain.
 */
package com.renravik.vrxt

class OneCall(val doit: NRun, val afterAll: NRun)
