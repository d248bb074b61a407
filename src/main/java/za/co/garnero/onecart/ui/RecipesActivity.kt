/*
 * Shows one recipe loaded from the server by an ID taken from the launching intent, lets the user
 * switch between its ingredients and preparation text, and adds the whole recipe to the cart.
 * onCreate inflates the layout, then initview stores the ID and starts the getRecipe request,
 * whose callback fills the views from the first result; acionListner wires the buttons. Adding to
 * the cart posts the mall ID, recipe ID and a user type with the session, then refreshes the cart
 * through CartService on success. A "201" status from either request, or 401 from the cart
 * refresh, clears the session, cart and address and opens sign-in before finishing.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.AddRecipeToCartRequest
import za.co.garnero.onecart.model.reqPojo.GetRecipeRequest
import za.co.garnero.onecart.model.responseModels.AddRecipeToCartResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.GetRecipeResponse
import za.co.garnero.onecart.model.responseModels.ResultXX
import za.co.garnero.onecart.model.serviceController.CartService

class RecipesActivity : BaseActivity() {
    /**
     * Replaced wholesale by the getRecipe response; only index 0 is ever read.
     */
    var recipeList: MutableList<ResultXX> = ArrayList()
    /**
     * Set in initview from the intent extra; the add-to-cart handler parses it with toInt, so it
     * must hold digits by the time the button is pressed.
     */
    var recipeID: String = ""

    companion object {
        /**
         * Launch activity.
         */
        fun launchActivity(activity: BaseActivity, id: String) {

            val intent = Intent(activity, RecipesActivity::class.java)
            // The "recipeID" key must match the one read back in initview.
            intent.putExtra("recipeID", id)
            Functions.fireIntent(activity, intent, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipes)
        showBackMessage = false
        initview()
        // The add-to-cart listener reads recipeID only when clicked, so it relies on initview
        // having already run here.
        acionListner()
    }

    private fun acionListner() {
        // Ingredients starts as the highlighted tab; the Preparation listener below greys it out
        // and hands over to loadButtonRecipe(2).
        findViewById<TfTextView>(R.id.btnIngredients).setBackgroundResource(R.drawable.recipes_btn_rectangle)
        findViewById<TfTextView>(R.id.btnIngredients).setTextColor(resources.getColor(R.color.white))
        // On this first click, case 1 only restyles Ingredients and re-registers the Preparation
        // listener; it does not change which text is visible.
        findViewById<TfTextView>(R.id.btnIngredients).setOnClickListener { loadButtonRecipe(1) }
        findViewById<TfTextView>(R.id.btnPreparation).setOnClickListener {
            findViewById<TfTextView>(R.id.btnIngredients).setBackgroundResource(R.color.grey)
            findViewById<TfTextView>(R.id.btnIngredients).setTextColor(resources.getColor(R.color.black))

            loadButtonRecipe(2)
        }

        findViewById<TfTextView>(R.id.txtCloseRecipes).setOnClickListener { onBackPressed() }
        findViewById<TfTextView>(R.id.btnAddToCart_Recipe).setOnClickListener {
            // Checked before showProgress so an offline tap never leaves a spinner open.
            if (!Functions.isConnected(this)) {
                Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
                return@setOnClickListener
            }
            if (!isFinishing) showProgress()

            val addRecipeToCartRequest = AddRecipeToCartRequest()
            val mall_id = PrefUtils.getMallId(this)
            addRecipeToCartRequest.mallID = mall_id.toInt()
            addRecipeToCartRequest.recipeID = recipeID.toInt()
            // "U" is sent only when the session is valid and the user is a real user; every other
            // case sends "G".
            if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) {
                addRecipeToCartRequest.type = "U"
            } else {
                addRecipeToCartRequest.type = "G"
            }

            val service = RetroFitService.service


            val session = PrefUtils.getSESSION(this)

            // Retrofit on Android delivers these callbacks on the main thread, so the views and
            // toasts below can be touched directly.
            service.addRecipeToCart(session, addRecipeToCartRequest)
                .enqueue(object : Callback<AddRecipeToCartResponse> {
                    // A network failure only closes the progress indicator and logs; the user sees
                    // no message.
                    override fun onFailure(call: Call<AddRecipeToCartResponse>, t: Throwable) {
                        closeProgress()
                        t.printStackTrace()
                        Log.e("addRecipeToCart", "" + Unit)

                    }

                    override fun onResponse(
                        call: Call<AddRecipeToCartResponse>,
                        response: Response<AddRecipeToCartResponse>
                    ) {
                        closeProgress()
                        if (response.body() != null) {
                            if (response.body()?.status != null) {
                                // "200" triggers a cart refresh through getCartApi as well as
                                // showing the server's message.
                                if (response.body()?.status == "200") {
                                    getCartApi()
                                    Functions.showToast(
                                        this@RecipesActivity, response.body()!!.message,
                                        MDToast.TYPE_SUCCESS
                                    )


                                } else if (response.body()?.status == "201") {
                                    // "201" is treated as an expired session: the flag, cached
                                    // cart and address are cleared before sign-in is opened with
                                    // the "recipes" origin.
                                    Functions.showToast(
                                        this@RecipesActivity, getString(R.string.session_time_out),
                                        MDToast.TYPE_ERROR
                                    )
                                    PrefUtils.setSessionValid(this@RecipesActivity, false)
                                    SharedPrefManager.setCartData(this@RecipesActivity, null)
                                    PrefUtils.setADDRESS(this@RecipesActivity, "")
                                    SignInActivity.launchActivity(
                                        this@RecipesActivity,
                                        "recipes",
                                        false
                                    )
                                    finish()
                                } else if (response.body()?.status == "400") {
                                    // "400" shows the server message only when it is non-null; any
                                    // other status string is ignored.
                                    response.body()?.let { body ->
                                        body.message?.let { message ->
                                            Functions.showToast(
                                                this@RecipesActivity,
                                                message,
                                                MDToast.TYPE_ERROR
                                            )
                                        }
                                    }
                                }
                            } else {

                                // A body without a status opens the generic alert dialog, skipped
                                // when the activity is already finishing.
                                if (!isFinishing)

                                    Functions.openAlertDialog(this@RecipesActivity)

                            }
                        } else {
                            // Retrofit leaves body() null for non-2xx HTTP responses, so those
                            // also end up here.
                            Functions.showToast(
                                this@RecipesActivity, getString(R.string.something_went_wrong),
                                MDToast.TYPE_ERROR
                            )
                        }
                    }
                })


        }
    }

    /**
     * Handles only 1 (ingredients) and 2 (preparation); other values do nothing. Each case
     * restyles its own tab and replaces the other tab's click listener, so only the latest
     * listener stays active.
     */
    private fun loadButtonRecipe(i: Int) {
        when (i) {
            1 -> {


                findViewById<TfTextView>(R.id.btnIngredients).setBackgroundResource(R.drawable.recipes_btn_rectangle);
                findViewById<TfTextView>(R.id.btnIngredients).setTextColor(getResources().getColor(R.color.white));


                // Re-registers the same Preparation handler that acionListner set, so switching
                // back to preparation keeps working after this case runs.
                findViewById<TfTextView>(R.id.btnPreparation).setOnClickListener {
                    findViewById<TfTextView>(R.id.btnIngredients).setBackgroundResource(R.color.grey)
                    findViewById<TfTextView>(R.id.btnIngredients).setTextColor(resources.getColor(R.color.black))

                    loadButtonRecipe(2)
                }
            }
            2 -> {

                findViewById<TfTextView>(R.id.btnPreparation).setBackgroundResource(R.drawable.recipes_btn_rectangle);
                findViewById<TfTextView>(R.id.btnPreparation).setTextColor(getResources().getColor(R.color.white));
                // INVISIBLE keeps both text views' layout space, so switching tabs does not shift
                // the surrounding views.
                findViewById<TextView>(R.id.txtIngredients).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.txtPreparation).visibility = View.VISIBLE

                // The visibility swap back to ingredients lives in this listener, not in case 1,
                // which is why case 1 leaves the texts as they are.
                findViewById<TfTextView>(R.id.btnIngredients).setOnClickListener {
                        findViewById<TfTextView>(R.id.btnPreparation).setBackgroundResource(R.color.grey)
                        findViewById<TfTextView>(R.id.btnPreparation).setTextColor(getResources().getColor(R.color.black));
                        findViewById<TfTextView>(R.id.btnIngredients).setBackgroundResource(R.drawable.recipes_btn_rectangle)
                        findViewById<TfTextView>(R.id.btnIngredients).setTextColor(getResources().getColor(R.color.white));
                        findViewById<TextView>(R.id.txtPreparation).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.txtIngredients).visibility = View.VISIBLE
                        // Calling case 1 here re-registers the Preparation listener, replacing the
                        // Ingredients-to-Preparation handoff for the next click.
                        loadButtonRecipe(1)


                }
            }
        }
    }

    private fun initview() {
        // getStringExtra returns null when the extra is absent, and toString() then yields the
        // text "null".
        recipeID = intent.getStringExtra("recipeID").toString()
        // When offline, only a toast is shown; the request is never retried, so the views stay
        // empty.
        if (!Functions.isConnected(this)) {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        } else {
            if (!isFinishing) showProgress()

            val getRecipeRequest = GetRecipeRequest()
            // Sent as a string here, unlike the add-to-cart request, which converts it to Int.
            getRecipeRequest.recipeID = recipeID

            val service = RetroFitService.service
            service.getRecipe(getRecipeRequest).enqueue(responseCallback)
        }

    }


    /**
     * Created as a property when the activity is constructed, so initview can hand it to enqueue.
     */
    val responseCallback: Callback<GetRecipeResponse?> = object : Callback<GetRecipeResponse?> {
        override fun onFailure(call: Call<GetRecipeResponse?>, t: Throwable) {
            closeProgress()
            t.printStackTrace()
            Log.e("getRecipe", "" + Unit)

        }

        override fun onResponse(call: Call<GetRecipeResponse?>, response: Response<GetRecipeResponse?>) {
            closeProgress();
            if (response.body() != null) {
                if (response.body()?.status != null) {
                    if (response.body()?.status == "200" && response.body()!!.results.isNotEmpty()) {
                        // Only the first entry of the results is shown, so a "200" reply with an
                        // empty result list leaves the screen as it is; the cast assumes the
                        // returned list is mutable.
                        recipeList = response.body()!!.results as MutableList<ResultXX>
                        findViewById<SimpleDraweeView>(R.id.imgRecipe).setImageURI(recipeList.get(0).RecipeImage)
                        // The currency prefix "R" is placed before the formatted price.
                        findViewById<TfTextView>(R.id.txtRecipePrice).text = "R" + Functions.formatNumber(recipeList.get(0).price)
                        findViewById<TfTextView>(R.id.txtRecipeName).text = recipeList.get(0).Name
                        findViewById<TfTextView>(R.id.txtCreatedBy).text = "From " + recipeList.get(0).CreatedBy
                        findViewById<TfTextView>(R.id.txtDescription).text = recipeList.get(0).Description
                        // For example, a TotalTime of 45 gives "Total time: 45 minutes".
                        findViewById<TfTextView>(R.id.txtTotalTime).text = "Total time: " + recipeList.get(0).TotalTime + " minutes"
                        // For example, a Serving of 4 gives "Makes 4 Servings".
                        findViewById<TfTextView>(R.id.txtServing).text = "Makes " + recipeList.get(0).Serving + " Servings"
                        findViewById<TextView>(R.id.txtIngredients).text = recipeList.get(0).Ingredients
                        findViewById<TextView>(R.id.txtPreparation).text = recipeList.get(0).Instructions
                    }
                    else if (response.body()?.status == "201") {
                        Functions.showToast(this@RecipesActivity, getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR)
                        PrefUtils.setSessionValid(this@RecipesActivity, false)
                        SharedPrefManager.setCartData(this@RecipesActivity, null)
                        PrefUtils.setADDRESS(this@RecipesActivity, "")
                        SignInActivity.launchActivity(this@RecipesActivity, "recipes", false)
                        finish()
                    }
                } else {
                    // A null status opens the alert dialog unless the activity is finishing,
                    // matching the add-to-cart handler.
                    if (!isFinishing)
                        Functions.openAlertDialog(this@RecipesActivity)
                }

            } else {
                // A null body, which includes any non-2xx HTTP reply, gets the generic error
                // toast.
                Functions.showToast(this@RecipesActivity, getString(R.string.something_went_wrong),
                    MDToast.TYPE_ERROR)
            }
        }
    }
    /**
     * Called only after a successful add-to-cart, to pull the updated cart for the current
     * session.
     */
    internal fun getCartApi() {
        CartService.getCartServerless(
            this, PrefUtils.getSESSION(this),
            object : CartService.OnGetCart {
                override fun onGetCart(cartResponse: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                    // Any 2xx status and any status other than 401 both end in
                    // realizeChangeListeners; only 401 takes a different path.
                    when (status) {
                        in 200..299 -> {
                            realizeChangeListeners()
                        }
                        401 -> {
                            Functions.showToast(
                                this@RecipesActivity, cartResponse.message?:resources.getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR)
                            PrefUtils.setSessionValid(this@RecipesActivity, false)
                            SharedPrefManager.setCartData(this@RecipesActivity, null)
                            PrefUtils.setADDRESS(this@RecipesActivity, "")
                            SignInActivity.launchActivity(this@RecipesActivity, "recipes", false)
                            finish()
                        }
                        else -> {
                            realizeChangeListeners()
                        }
                    }
                }

                // Errors from the cart refresh are ignored, so the success toast from add-to-cart
                // is the only feedback.
                override fun onError() {
                    // do nothing
                }
            })
    }


}
