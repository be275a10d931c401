package app.result

interface ResultListener {
    fun onResult(result: Any?)
}
