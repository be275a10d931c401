package bridge

/** A page request sent over the socket that waits for the reply with the same requestId. */
class PendingRequest(val callbackId: String)
