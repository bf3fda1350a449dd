package com.ixrotix.hungrysd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * App-wide singleton cart holding quantities per dish name and a running total priced from Menu.
 */
public class ShoppingCart {

    private static ShoppingCart instance = new ShoppingCart();

    //A map of dish names and their quantities in the order.
    private LinkedHashMap<String, Integer> mQuantities;
    //An array of dish names used in the shopping cart, in the order they were added.
    private ArrayList<String> mDishesInCart;
    /**
     * Kept as a running sum instead of being recomputed, so each add and remove must adjust it by
     * the same Menu price.
     */
    private BigDecimal mTotalValue;


    // the Private constructor for Singleton pattern, which prevents instantiation.
    private ShoppingCart() {
        mQuantities = new LinkedHashMap<>();
        mDishesInCart = new ArrayList<>();
        mTotalValue = new BigDecimal("0.00");
    }

    public static ShoppingCart getInstance() {
        return instance;
    }

    /**
     * The first add of a name appends it to mDishesInCart; later adds only bump the count, e.g.
     * adding "A", "B", "A" gives A=2, B=1 in order A, B.
     */
    public void addItem(String dishName) {
        Integer number = mQuantities.get(dishName);
        if (number == null) {
            mQuantities.put(dishName, 1);
            mDishesInCart.add(dishName);
        } else {
            mQuantities.put(dishName, number + 1);
        }

        // update the total value of the order.
        mTotalValue = mTotalValue.add(Menu.getInstance().getPrice(dishName));
    }

    /**
     * Returns false and leaves the total unchanged if the dish is not in the cart.
     */
    public boolean removeItem(String dishName) {
        Integer number = mQuantities.get(dishName);
        if (number == null) return false;

        // At zero the entry is removed from the map but its name stays in mDishesInCart until
        // compact() runs, so getDishName can still return it.
        if (number - 1 == 0) {
            mQuantities.remove(dishName);
        } else {
            mQuantities.put(dishName, number - 1);
        }
        // Uses the current Menu price; if the price changed since the add, the total drifts from
        // the true sum.
        mTotalValue = mTotalValue.subtract(Menu.getInstance().getPrice(dishName));

        return true;
    }

    /**
     * mDishesInCart is not cleared here; compact() brings it back in line with the empty map.
     */
    public void clearItems() {
        mQuantities.clear();
        mTotalValue = new BigDecimal("0.00");
    }

    public int getQuantityForDish(String dish) {
        Integer number = mQuantities.get(dish);
        return number == null ? 0 : number;
    }


    public boolean isEmpty() {
        return mQuantities.isEmpty();
    }

    /**
     * Counts distinct dishes; numItems counts units, e.g. A=2, B=1 gives 2 and 3.
     */
    public int numDishes() {
        return mQuantities.size();
    }

    public int numItems() {
        int count = 0;
        Iterator<Map.Entry<String, Integer>> it = mQuantities.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Integer> pair = it.next();
            count += pair.getValue();
        }
        return count;
    }

    public BigDecimal getTotalPrice() {
        return mTotalValue;
    }

    public String getDishName(int index) {
        return mDishesInCart.get(index);
    }

    // drops dish names that are no longer in the cart
    public void compact() {
        // Size check alone triggers the rebuild; the rebuilt list follows map insertion order,
        // which LinkedHashMap keeps stable.
        if (mDishesInCart.size() != mQuantities.size()) {
            mDishesInCart.clear();
            mDishesInCart.addAll(mQuantities.keySet());
        }
    }
}
