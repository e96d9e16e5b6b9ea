/*
 * Pairs an integer kind with the api it belongs to.
 */
package app.lambdas

import app.pigeon.Api

class IndexedCallback(val kind: Int, val api: Api)
