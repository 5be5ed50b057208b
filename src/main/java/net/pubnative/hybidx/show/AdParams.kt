/*
 * Builds a key-value map of ad parameters through chainable withParam calls, optionally inside a
 * builder lambda.
 */
package net.pubnative.hybidx.show

class AdParams() {
    private val mutableParams = HashMap<String, Any>()
    /**
     * Each read returns a new read-only copy, so later withParam calls don't change maps already
     * handed out.
     */
    val params: Map<String, Any>
        get() = mutableParams.toMap()

    /**
     * Runs the block with this as receiver, e.g. AdParams { withParam("k", 1) }.
     */
    constructor(init: AdParams.() -> Unit) : this() {
        init(this)
    }

    fun withParam(key: String, value: String): AdParams = withAnyParam(key, value)
    fun withParam(key: String, value: Int): AdParams = withAnyParam(key, value)
    fun withParam(key: String, value: Long): AdParams = withAnyParam(key, value)
    fun withParam(key: String, value: Double): AdParams = withAnyParam(key, value)

    /**
     * A repeated key replaces the earlier value, whatever its type.
     */
    private fun withAnyParam(key: String, value: Any): AdParams {
        mutableParams[key] = value
        return this
    }
}
