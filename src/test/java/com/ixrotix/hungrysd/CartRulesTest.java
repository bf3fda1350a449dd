/*
 * Checks the ShoppingCart and Menu singletons against dishes put on the menu by hand, with no
 * backend involved. Both objects are shared across tests. So setUp empties the menu, clears and
 * compacts the cart, then adds dish A at 9.99 and dish B at 4.5 before each test.
 */
package com.ixrotix.hungrysd;

import static org.junit.Assert.*;

import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;

/** The cart's counts, running total and compaction, and Menu's price rounding. */
public class CartRulesTest {
    private final ShoppingCart cart = ShoppingCart.getInstance();

    private static void dish(String name, double price) {
        ParseObject d = ParseObject.create("Dish");
        d.put("name", name);
        d.put("price", price);
        Menu.getInstance().addDish(d);
    }

    @Before
    public void setUp() {
        Menu.getInstance().clearMenu();
        cart.clearItems();
        // compact follows clearItems so that dish positions start from zero; the order test reads
        // getDishName(0) and getDishName(1).
        cart.compact();
        dish("A", 9.99);
        dish("B", 4.5);
    }

    @Test
    public void countsAndRunningTotal_absentDishIsNotRemoved() {
        cart.addItem("A");
        cart.addItem("B");
        cart.addItem("A");
        // Two distinct dishes and three items: 2 × 9.99 + 4.5 = 24.48.
        assertEquals("2 3 24.48", cart.numDishes() + " " + cart.numItems() + " " + cart.getTotalPrice());
        assertFalse(cart.removeItem("C"));
        assertTrue(cart.removeItem("A"));
        // One A is left, so the total is 9.99 + 4.5 = 14.49.
        assertEquals("1 14.49", cart.getQuantityForDish("A") + " " + cart.getTotalPrice());
    }

    @Test
    public void compactDropsEmptiedDishesInOrder() {
        cart.addItem("A");
        cart.addItem("B");
        cart.removeItem("A");
        cart.addItem("A");
        cart.compact();
        // A was emptied and then added again, and after compaction it comes after B.
        assertEquals("BA", cart.getDishName(0) + cart.getDishName(1));

        cart.clearItems();
        assertEquals("true 0.00", cart.isEmpty() + " " + cart.getTotalPrice());
        cart.compact();
        cart.addItem("B");
        assertEquals("B", cart.getDishName(0));
    }

    @Test
    public void pricesRoundToCentsHalfUp() {
        dish("C", 0.125);
        dish("D", 12.5);
        dish("E", 9.999);
        Menu menu = Menu.getInstance();
        // getPrice rounds half up to a two-decimal string: 0.125 becomes 0.13, 12.5 becomes 12.50
        // and 9.999 becomes 10.00.
        assertEquals("0.13 12.50 10.00", menu.getPrice("C") + " " + menu.getPrice("D") + " " + menu.getPrice("E"));
    }
}
