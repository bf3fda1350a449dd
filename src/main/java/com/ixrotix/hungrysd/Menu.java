/*
 * Process-wide singleton holding loaded dishes as Parse objects keyed by name, with a parallel
 * list keeping insertion order for lookup by index. Callers clear it, then add dishes in display
 * order.
 */
package com.ixrotix.hungrysd;

import com.parse.ParseObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;

public class Menu {
    private static Menu instance = new Menu();
    private HashMap<String, ParseObject> mDishes;            // save all dishes available today
    private ArrayList<String> mDishNames;                    // save all name of all dishes available today
    private Menu(){
        mDishes = new HashMap<String, ParseObject>();
        mDishNames = new ArrayList<String>();
    }

    public static Menu getInstance() {
        return instance;
    }

    public int numberOfDishes() {
        return mDishNames.size();
    }

    public void addDish(ParseObject dish) {
        // A duplicate name replaces the map entry but adds a second list entry, so both positions
        // return the later dish.
        mDishes.put(dish.getString("name"), dish);
        mDishNames.add(dish.getString("name"));
    }

    public void clearMenu() {
        mDishes.clear();
        mDishNames.clear();
    }

    public BigDecimal getPrice(String name) {
        // The double price is rounded half-up to two places; an unknown name throws
        // NullPointerException.
        BigDecimal price = new BigDecimal(mDishes.get(name).getDouble("price"));
        return price.setScale(2, RoundingMode.HALF_UP);
    }

    public String getRestaurantName(String name) {
        return mDishes.get(name).getString("providedBy");
    }

    public String getChineseName(String name) {
        return mDishes.get(name).getString("chineseName");
    }

    public ParseObject getDish(String name) {
        return mDishes.get(name);
    }

    public String getDishName(int i) {
        return mDishNames.get(i);
    }

    public ParseObject getDish(int i) {
        return mDishes.get(mDishNames.get(i));
    }

    public class DishNotFoundException extends Exception {

    }
}
