package za.co.garnero.onecart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import za.co.garnero.onecart.ui.DashboardActivity;
import za.co.garnero.onecart.ui.RecipesActivity;

/** A recipe from the home page's list shows its ingredients and preparation, and puts all its ingredients in the cart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class RecipeTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.server();
    }

    @Test
    public void recipeFromHomeAddsItsIngredients() throws Exception {
        DashboardActivity home = AddToCartTest.guestAtHome();
        RecyclerView recipes = home.findViewById(R.id.rvShopRecipe);
        assertTrue("the recipes came", Driver.runUntil(() -> recipes.getAdapter().getItemCount() == 2
                && home.findViewById(R.id.llHome7).getVisibility() == View.VISIBLE));
        AddToCartTest.row(recipes, 0).performClick();
        RecipesActivity recipe = Driver.open(Driver.nextStarted(home));
        TextView name = recipe.findViewById(R.id.txtRecipeName);
        assertTrue(Driver.runUntil(() -> name.getText().toString().equals("Fruit Salad")));
        recipe.findViewById(R.id.btnPreparation).performClick();
        assertEquals(View.VISIBLE, recipe.findViewById(R.id.txtPreparation).getVisibility());

        recipe.findViewById(R.id.btnAddToCart_Recipe).performClick();
        assertTrue("all the ingredients are in the cart", Driver.runUntil(() -> AddToCartTest.cartHolds(recipe, 1001, 1)
                && AddToCartTest.cartHolds(recipe, 1002, 1) && AddToCartTest.cartHolds(recipe, 1008, 1)));
    }
}
