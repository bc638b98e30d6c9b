package com.renravik.vrxt

class MultiCall {
    val calls: MutableList<OneCall> = ArrayList<OneCall>()
    var currentIndex = 0

    fun addCall(doIt: NRun, afterAll: NRun) {
        calls.add(OneCall(doIt, afterAll))
    }

    fun execNext() {
        val currentCall = calls[currentIndex]
        NAsync(currentCall.doit, currentCall.afterAll).execute()
        currentIndex++
        // the chain is finished once the last call has been started
        if (currentIndex + 1 > calls.size) {
            q.multiCall = null
        }
    }
}
