/*
 * Parses shop price strings with the currency before or after the number, checks the numeric
 * value, and checks rounding to a number of significant digits that keeps the currency's side and
 * the separators.
 */
package com.pelnonex.billing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shop price strings: the currency keeps its side and the separators their meaning. */
@RunWith(RobolectricTestRunner.class)
public class PriceTest {

    @Test
    public void currencyBeforeWithGroupingRoundsToSignificants() {
        Price price = Price.parse("$1,000,555.12");
        assertEquals(1000555.12, price.getValue(), 1e-9);
        // With 3 significants the integer part stays whole, so 1,000,555.12 only loses its
        // decimals, while 25.46 rounds to 25.5.
        assertEquals("$1,000,555", price.getRoundedPriceString(3));
        assertEquals("$25.5", Price.parse("$25.46").getRoundedPriceString(3));
    }

    @Test
    public void currencyAfterWithDecimalCommaKeepsItsStyle() {
        Price price = Price.parse("105,95 руб.");
        assertEquals(105.95, price.getValue(), 1e-9);
        assertEquals("105,95 руб.", price.toString());
        // A space as the grouping separator and a currency after the number both survive; 2904 has
        // no decimals, so rounding leaves it as it is.
        assertEquals("2 904 Ft", Price.parse("2 904 Ft").getRoundedPriceString(3));
    }
}
