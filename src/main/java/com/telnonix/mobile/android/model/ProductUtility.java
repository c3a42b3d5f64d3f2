/*
 * Fetches a set of products by id through the getProductsById cloud function and hands a
 * comma-joined name string, the product list, the multiple-products flag and the original id
 * string to the fragment that asked. The flag comes from multipleProducts, which checks FunctionDB
 * for code 125 and stores the answer in a field that the callback reads when the reply arrives, so
 * it must run first or false is sent. Names and products are also held in fields, so each reply
 * overwrites the last.
 */
package com.telnonix.mobile.android.model;

import android.content.Context;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.telnonix.mobile.android.ui.FunctionDB;
import com.telnonix.mobile.android.ui.POSNewFragment;
import com.telnonix.mobile.android.ui.POSTicketNewFragment;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductUtility {

    private static final String TAG = LogUtils.makeLogTag(ProductUtility.class);
    private ArrayList<Product> productPointerList;
    private StringBuilder productName;
    private boolean multipleProducts;

    public boolean multipleProducts(Context context){
        boolean check = false;

        FunctionDB functions = new FunctionDB(context);

        List<Functionality> list = functions.getAllFunctionsCode("125");

        if( list.size() > 0 ){
            check = true;
        }
        multipleProducts = check;
        return check;
    }

    /**
     * idList goes to the cloud function unchanged as the idArray parameter, and className picks
     * which fragment type fragmentObject is cast to.
     */
    public void initMultipleProducts(String idList,final Object fragmentObject, final String className){

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("idArray", idList);
        ParseCloud.callFunctionInBackground("getProductsById", params, new FunctionCallback<Object>() {
            public void done(Object productList, ParseException e) {
                if (e == null) {
                    if (productList != null) {
                        productName = new StringBuilder();
                        int i = 0;
                        // Assumes the reply is a map whose products entry holds the Product list.
                        HashMap<String,ArrayList<Product>> map = (HashMap<String, ArrayList<Product>>) productList;
                        productPointerList = map.get("products");
                        for (Product product : productPointerList){
                            // Joins names with a comma and space: products named Tea and Milk give
                            // Tea, Milk.
                            if(i == 0){
                                productName.append(product.getName());
                            }else{
                                productName.append(", ");
                                productName.append(product.getName());
                            }
                            i++;
                        }
                        switch (className){
                            case "POSTicketNewActivity":
                                POSTicketNewFragment ticketFragment = (POSTicketNewFragment) fragmentObject;
                                if(productName != null) {
                                    ticketFragment.setMultipleProductNames(productName.toString(), productPointerList,multipleProducts,idList);
                                }
                                break;
                            case "POSNewActivity":
                                POSNewFragment fragment = (POSNewFragment) fragmentObject;
                                if(productName != null) {
                                    fragment.setMultipleProductNames(productName.toString(), productPointerList,multipleProducts,idList);
                                }
                                break;
                            // Any other class name gets no callback.
                            default:
                                break;
                        }
                    }
                } else {
                    // A failure is only logged; the fragment is not told.
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                }
            }
        });
    }

}
