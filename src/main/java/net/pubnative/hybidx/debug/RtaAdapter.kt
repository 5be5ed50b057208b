/*
 * A RecyclerView adapter for the debug list. Row 0 shows ConfigDelegate's config log, and each
 * later row describes one wrapper read from the preload delegate's wrappers list at bind time.
 * getItemViewType picks the row type by position, and onCreateViewHolder inflates the matching
 * layout for that type. Taps on wrapper rows pass that wrapper to itemClick, and the activity uses
 * it to show an ad.
 */
package net.pubnative.hybidx.debug

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.pubnative.adsbase.HyBidXWrapper
import net.pubnative.hybidx.R
import net.pubnative.hybidx.config.ConfigDelegate
import net.pubnative.hybidx.preload.IPreloadDelegate

internal class RtaAdapter(
    val preloadDelegate: IPreloadDelegate,
    val itemClick: ((HyBidXWrapper) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The view type values that getItemViewType returns and onCreateViewHolder matches: 0 for the
     * log row, 1 for wrapper rows.
     */
    private val ITEM_RTA_WRAPPER = 1
    private val ITEM_CONFIG_ERRORS = 0

    /**
     * Any other type throws, though getItemViewType only ever returns 0 or 1.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        ITEM_CONFIG_ERRORS -> createErrorViewHolder(parent)
        ITEM_RTA_WRAPPER -> createRtaViewHolder(parent)
        else -> throw IllegalStateException("item type $viewType is not supported")
    }

    private fun createRtaViewHolder(parent: ViewGroup): ViewHolderRtaWrapper {
        val inflater = LayoutInflater.from(parent.context)
        val rootView = inflater.inflate(R.layout.item_rta, parent, false)
        return ViewHolderRtaWrapper(rootView)
    }

    private fun createErrorViewHolder(parent: ViewGroup): ViewHolderErrors {
        val inflater = LayoutInflater.from(parent.context)
        val rootView = inflater.inflate(R.layout.item_errors, parent, false)
        return ViewHolderErrors(rootView)
    }

    // One extra row at position 0 shows the config log
    override fun getItemCount() = preloadDelegate.wrappers.size + 1

    /**
     * With 3 wrappers the count is 4. Position 0 is the log row, and positions 1 to 3 map to
     * wrappers 0 to 2.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ITEM_CONFIG_ERRORS else ITEM_RTA_WRAPPER
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ViewHolderRtaWrapper -> {
                val wrappers = preloadDelegate.wrappers
                // Subtracting 1 skips the log row, so position 2 binds wrappers[1].
                holder.bind(wrappers[holder.adapterPosition - 1])
                // adapterPosition is read again at click time, so a row that has moved reports its
                // current slot. It indexes the wrappers reference that was read at bind time.
                holder.itemView.setOnClickListener {
                    itemClick.invoke(wrappers[holder.adapterPosition - 1])
                }
            }
            is ViewHolderErrors -> {
                holder.bind(ConfigDelegate.configLog)
            }
        }
    }

    class ViewHolderRtaWrapper(rootView: View) : RecyclerView.ViewHolder(rootView) {

        private var tvInfo: TextView = rootView.findViewById(R.id.info)

        fun bind(wrapper: HyBidXWrapper) {
            tvInfo.text = getWrapperDescription(wrapper)
            setAvailability(wrapper)
        }

        /**
         * trimIndent strips the common indentation and the blank first and last lines, leaving six
         * "label : value" lines. A negative cap prints "no", so -1 gives "cap : no", while 0 or
         * more prints the number.
         */
        private fun getWrapperDescription(wrapper: HyBidXWrapper): String {
            val adOpportunity = wrapper.adOpportunity
            return """
                    name : ${adOpportunity.name}
                    provider : ${adOpportunity.provider}
                    RCPM : ${adOpportunity.rCPM}
                    ECPM : ${adOpportunity.eCPM}
                    cap : ${if (adOpportunity.cap < 0) "no" else adOpportunity.cap}
                    placement : ${adOpportunity.placement}
                """.trimIndent()
        }

        /**
         * The background takes one colour when hasAdAvailable is true and the other otherwise, and
         * it is reset on every bind so recycled views do not keep a stale colour.
         */
        private fun setAvailability(wrapper: HyBidXWrapper) {
            if (wrapper.hasAdAvailable()) {
                tvInfo.setBackgroundColor(Color.parseColor("#CCFFCC"))
            } else {
                tvInfo.setBackgroundColor(Color.parseColor("#FFCCCC"))
            }
        }
    }

    class ViewHolderErrors(rootView: View) : RecyclerView.ViewHolder(rootView) {

        private var tvInfo: TextView = rootView.findViewById(R.id.tv_errors)

        fun bind(errorLog: String) {
            tvInfo.text = createFormattedLog(errorLog)
        }

        private fun createFormattedLog(errorLog: String): String {
            // A blank log, whether empty or whitespace only, shows "empty" under the heading.
            return "Config log:\n" + if (errorLog.isNotBlank()) errorLog else "empty"
        }
    }
}
