package com.telnonix.mobile.android.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.telnonix.mobile.android.model.Product;
import com.telnonix.mobile.android.model.ProductUtility;
import com.telnonix.mobile.android.ui.ProductListFragment;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.ui.card.ProductCard;

/**
 * Product picker for the forms. Extras: "productId" (comma list of ids already chosen),
 * "principleId" / "principle" (only that principle's products). A tapped product is returned as
 * the result Intent's data (its objectId). On the multi-product screen, when the user may choose
 * several (function 125), taps tick products and going back returns the ticked ids as a comma
 * list ("id1,id2,").
 */
public class ProductListActivity extends SimpleSinglePaneActivity implements
        ProductListFragment.ProductListFragmentListener {

    public static boolean multiProductScreen = false;

    @Override
    protected Fragment onCreatePane() {
        return new ProductListFragment();
    }

    @Override
    public void onProductItemClick(Product product) {
        Intent it = new Intent();
        it.setData(Uri.parse(product.getObjectId()));
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (multiProductScreen && new ProductUtility().multipleProducts(this) && ProductCard.objectIdList != null) {
            StringBuilder ids = new StringBuilder();
            for (String id : ProductCard.objectIdList) {
                ids.append(id);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.parse(ids.toString())));
        }
        super.onBackPressed();
    }
}
