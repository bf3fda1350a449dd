package com.ixrotix.hungrysd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter showing the dishes in the shared ShoppingCart with unit price and quantity; the
 * +/- buttons of each row call the activity's incrementOrder and decrementOrder.
 */
public class ShoppingCartAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The cart's dishes when the screen opened: a dish taken down to zero keeps its row, showing 0,
     * so the rows never change under the ListView.
     */
    private ArrayList<String> mDishNames = new ArrayList<String>();

    public ShoppingCartAdapter(Context context) {
        mContext = context;
        // The cart is compacted before its names are copied, so the rows come from the compacted
        // cart.
        ShoppingCart.getInstance().compact();
        for (int i = 0; i < ShoppingCart.getInstance().numDishes(); i++) {
            mDishNames.add(ShoppingCart.getInstance().getDishName(i));
        }
    }

    @Override
    public int getCount() {
        return mDishNames.size();
    }

    @Override
    public String getItem(int pos) {
        return mDishNames.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position can serve as the id because mDishNames never changes after construction.
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        // Reuses a recycled row when the ListView passes one in; a new row is inflated against
        // parent but not attached.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.shopping_cart_item, parent, false);
        }

        String name = getItem(pos);

        TextView dishName = (TextView) view.findViewById(R.id.cartDishName);
        dishName.setText(name);

        TextView unitPrice = (TextView) view.findViewById(R.id.cartUnitPrice);
        // A price of 8.5, for example, shows as "$8.50".
        unitPrice.setText(Globals.PRICE_FORMATTER.format(Menu.getInstance().getPrice(name)));

        TextView quantity = (TextView) view.findViewById(R.id.itemQty);
        // The quantity is read from the cart on every bind, so +/- changes show on redraw while
        // the set of rows stays fixed.
        quantity.setText(Integer.toString(ShoppingCart.getInstance().getQuantityForDish(name)));

        return view;
    }
}
