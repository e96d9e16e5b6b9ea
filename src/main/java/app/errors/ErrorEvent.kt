/*
 * Error holders: ErrorState keeps only a code, while ErrorEvent pairs the code with the exception
 * behind it.
 */
package app.errors

class ErrorState(val errorCode: Int)

class ErrorEvent(val errorCode: Int, val exception: Throwable)
