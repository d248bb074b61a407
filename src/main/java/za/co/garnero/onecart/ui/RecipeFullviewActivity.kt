/*
 * Shows a full vertical list of recipes handed over through the launching Intent. launchActivity
 * stores a GetRecipesResponse as a Serializable extra, and initViews reads it back under the same
 * key and feeds its results into a ShopByRecipeAdapter.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_recipe_fullview.*
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.ShopByRecipeAdapter
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.responseModels.GetRecipesResponse

class RecipeFullviewActivity : BaseActivity() {
    var fullRecipeList:GetRecipesResponse = GetRecipesResponse()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recipe_fullview)
        setShowBackMessage(false)
        initViews()
        actionListner()
    }

    private fun actionListner() {
        imgBackRecipe.setOnClickListener { onBackPressed() }
    }

    private fun initViews() {
        // On KitKat and later the window may draw past the screen's system-bar limits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
       // The extra must be present under this key; a missing extra makes the cast throw.
       fullRecipeList = intent.getSerializableExtra("shopByRecipeList") as GetRecipesResponse
        rvRecipeFullView.layoutManager = LinearLayoutManager(this)
        // The results list is cast to MutableList for the adapter, so it must be a mutable list.
        rvRecipeFullView.adapter = ShopByRecipeAdapter(this,fullRecipeList.results as MutableList,2)
    }

    companion object {
        /**
         * A null activity starts nothing.
         */
        fun launchActivity(activity: BaseActivity?, fullRecipeList: GetRecipesResponse) {
            if (activity != null) {
                val intent = Intent(activity, RecipeFullviewActivity::class.java)
                intent.putExtra("shopByRecipeList",fullRecipeList)
                Functions.fireIntent(activity, intent, true)
            }
        }
    }
}
