/*
 * Tests TextHelper.replacePlaceholders with codes stored through PlaceholderDAO and null as the
 * second argument. It checks date codes against formatters built in the test, and stored codes
 * against their saved values.
 */
package com.belrorio.mailtemplates;

import com.belrorio.mailtemplates.dao.PlaceholderDAO;
import com.belrorio.mailtemplates.util.TextHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** How stored codes and date codes are replaced in a sent text. */
@RunWith(RobolectricTestRunner.class)
public class ReplacementRulesTest {

    private final PlaceholderDAO placeholders = new PlaceholderDAO(RuntimeEnvironment.getApplication());

    private String replace(String text) {
        return TextHelper.replacePlaceholders(placeholders, null, text);
    }

    @Test
    public void everyDateCodeBecomesTodayInItsFormat() {
        Date today = new Date();
        // The expected text is built with the same formats and default locale at the time of the
        // call. The repeated #DFS1 shows that every occurrence is replaced, not only the first.
        String expected = String.join("|",
                new SimpleDateFormat("yyyy-MM-dd").format(today),
                new SimpleDateFormat("dd-MM-yyyy").format(today),
                DateFormat.getDateInstance(DateFormat.SHORT).format(today),
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(today),
                DateFormat.getDateInstance(DateFormat.LONG).format(today),
                DateFormat.getDateInstance(DateFormat.FULL).format(today),
                new SimpleDateFormat("yyyy-MM-dd").format(today));

        assertEquals(expected, replace("#DFS1|#DFS2|#DFL1|#DFL2|#DFL3|#DFL4|#DFS1"));
        // "#DF" alone matches no date code and stays as written; null text comes back as an empty
        // string.
        assertEquals("no codes #DF", replace("no codes #DF"));
        assertEquals("", replace(null));
    }

    @Test
    public void storedCodesAreReplacedEverywhereButEmptyTextsStayAsWritten() {
        placeholders.createPlaceholder("Name", "", "#NAME", "VALUE", "Ann", 0);
        placeholders.createPlaceholder("Empty", "", "#EMPTY", "VALUE", "", 1);
        // A value containing "$" and parentheses must come out verbatim. #EMPTY, whose value is
        // empty, is expected to stay in the text.
        placeholders.createPlaceholder("Price", "", "$PRICE", "VALUE", "$5 (net)", 2);

        assertEquals("Ann and Ann pay $5 (net), #EMPTY", replace("#NAME and #NAME pay $PRICE, #EMPTY"));
        // Stored codes and date codes are replaced together in one text.
        assertEquals("Ann, " + new SimpleDateFormat("dd-MM-yyyy").format(new Date()), replace("#NAME, #DFS2"));
    }
}
