/*
 * Shows the chat channels that list the saved chat user as a member and opens a conversation when
 * one is tapped. onCreate shows progress, wires the RecyclerView to a ChannelsAdapter with this
 * activity as its click listener, then starts the chat setup. Once connectChatUser's result is
 * handed to then, it builds the ChatDomain with offline and presence support, sets a retry policy,
 * and queries the channels. The returned controller's LiveData then drives the screen: channel
 * lists fill the adapter, and the loading and end-of-channels flags show or hide progress.
 */
package za.co.garnero.onecart.ui.chat

import android.os.Bundle
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.api.models.QuerySort
import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.ContentUtils
import io.getstream.chat.android.client.models.Filters
import io.getstream.chat.android.client.utils.Result
import io.getstream.chat.android.livedata.ChatDomain
import io.getstream.chat.android.livedata.controller.QueryChannelsController
import io.getstream.chat.android.livedata.utils.RetryPolicy
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.chat.ChannelsAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.ChatHandler
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.DashboardActivity

class ChannelActivity : BaseActivity(), ChannelsAdapter.ClickListener {

    /**
     * Assigned in initViews, which onCreate runs before initChat, so the LiveData observers that
     * call setChannelsData always find it set.
     */
    lateinit var channelsAdapter: ChannelsAdapter

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel)
        showProgress()

        initViews()
        initChat()
    }

    private fun initViews() {
        channelsAdapter = ChannelsAdapter(this)
        channelsAdapter.setClickListener(this)
        // The ?. calls skip the adapter and layout manager when the layout has no rvChannels view.
        findViewById<RecyclerView?>(R.id.rvChannels)?.adapter = channelsAdapter
        findViewById<RecyclerView?>(R.id.rvChannels)?.layoutManager = LinearLayoutManager(this)

        findViewById<ImageView?>(R.id.imgExitChannels)?.setOnClickListener {
            onBackPressed()
        }
    }

    private fun initChat() {
        connectChatUser().then(false) {
            val chatClient = ChatHandler.getInstance(applicationContext).chatClient
            val currentUser = PrefUtils.getChatUser()

            // build sets up the shared instance that ChatDomain.instance() returns on the next
            // line, so it has to run first.
            ChatDomain.Builder(chatClient, this)
                .offlineEnabled()
                .userPresenceEnabled()
                .build()

            val chatDomainInstance = ChatDomain.instance()

            // The object also implements Volley's RetryPolicy, whose methods return fixed values:
            // a timeout of 1000, a retry count of 2, and an empty retry.
            chatDomainInstance.retryPolicy = object : RetryPolicy, com.android.volley.RetryPolicy {
                override fun shouldRetry(client: ChatClient,
                                         attempt: Int, error: ChatError): Boolean {
                    // Retries while the attempt number is under 3: attempt 2 retries, attempt 3
                    // gives up.
                    return attempt < 3
                }

                override fun retryTimeout(client: ChatClient,
                                          attempt: Int, error: ChatError): Int {
                    // The wait grows with each attempt: attempt 1 waits 1000, attempt 2 waits
                    // 2000.
                    return 1000 * attempt
                }

                override fun getCurrentTimeout(): Int {
                    return 1000
                }

                override fun getCurrentRetryCount(): Int {
                    return 2
                }

                override fun retry(error: VolleyError?) {
                }
            }

            // Keeps only channels whose members include the saved chat user's ID; the and wraps
            // this single condition.
            val filter = Filters.and(
                Filters.`in`("members", listOf(currentUser.userID))
            )

            val request = chatDomainInstance.queryChannels(
                filter, QuerySort(),
                19, 150
            )

            request.enqueue(object : Call.Callback<QueryChannelsController> {
                override fun onResult(result: Result<QueryChannelsController>) {
                    // A failed query closes the progress indicator and shows the error message.
                    if (result.isSuccess) {
                        val controller = result.data()
                        val channels = controller.channels
                        // The observers follow the activity lifecycle. An empty list leaves the
                        // progress indicator up unless endOfChannels later turns true.
                        channels.observe(this@ChannelActivity, androidx.lifecycle.Observer {
                            if (it.isNotEmpty())
                            {
                                channelsAdapter.setChannelsData(it.toMutableList())
                                closeProgress()
                            }
                        })

                        val loading = controller.loading
                        // A true value shows progress again, but a false one hides nothing. Hiding
                        // is left to a non-empty channel list or to endOfChannels.
                        loading.observe(this@ChannelActivity, androidx.lifecycle.Observer {
                            if (it) {
                                showProgress()
                            }
                        })

                        val endOfChannels = controller.endOfChannels
                        endOfChannels.observe(this@ChannelActivity, androidx.lifecycle.Observer {
                            if (it) {
                                closeProgress()
                            }
                        })
                    } else {
                        closeProgress()
                        result.error().message?.let { message ->
                            Functions.showToast(this@ChannelActivity, message, MDToast.TYPE_ERROR)
                        }
                    }
                }
            })
            // The block hands its argument back to then unchanged.
            it
        }

    }

    /**
     * Opens the dashboard with "Chat" and then finishes, so this screen is not kept behind it.
     */
    override fun onBackPressed() {
        DashboardActivity.launchActivity(this, "Chat")
        finish()
    }

    //ChannelClickListener
    override fun onChannelClicked(channel: Channel) {
        // Passes the channel's cid, its id, the name from ContentUtils.getName, and false.
        ChatActivity.launchActivity(
                this,
                channel.cid,
                channel.id,
                ContentUtils.getName(channel),
                false
        )
    }

    companion object {

        fun startActivity(activity: BaseActivity?) {
            // A null activity starts nothing.
            if (activity != null) {
                Functions.fireIntent(
                    activity,
                    ChannelActivity::class.java,
                    true,
                    true
                )
            }
        }
    }
}
