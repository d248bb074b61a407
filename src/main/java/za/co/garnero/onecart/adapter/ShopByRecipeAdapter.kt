/*
 * Lists recipes as an image with a name. The constructor's type picks the row layout: 1 gives
 * item_shop_by_recipe and any other value gives the full-view layout. Tapping a row opens
 * RecipesActivity for that recipe's id.
 */
package za.co.garnero.onecart.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.item_shop_by_recipe.view.*
import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.ResultX
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.RecipesActivity

class ShopByRecipeAdapter(
    val context: BaseActivity,
    val shopByRecipeList: List<ResultX>, var type: Int
) :
    RecyclerView.Adapter<ShopByRecipeAdapter.AllStoresVH>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {
        // The layout choice reads the adapter-wide type, not viewType, so every row in one adapter
        // uses the same layout.
        if (type == 1) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_shop_by_recipe, parent, false)
            return AllStoresVH(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_shop_by_recipe_fullview, parent, false)
            return AllStoresVH(view)
        }
    }

    override fun getItemCount(): Int {
        return shopByRecipeList.size
    }

    /**
     * Reports 1 for type 1 and 2 for every other value, so type 3 also reports 2.
     */
    override fun getItemViewType(position: Int): Int {
        return if (type == 1) {
            1
        } else {
            2
        }
    }

    override fun onBindViewHolder(holder: AllStoresVH, position: Int) {
        holder.itemView.imgOrganicNatural.setImageURI(shopByRecipeList[position].recipeImage)
        holder.itemView.txtOrganicNatural.text = shopByRecipeList[position].name

        holder.itemView.setOnClickListener {
            // The id is passed as a string, so an id of 42 is sent as "42".
            RecipesActivity.launchActivity(context,shopByRecipeList[position].id.toString())
        }

    }

    class AllStoresVH(view: View) : RecyclerView.ViewHolder(view) {

    }

}
