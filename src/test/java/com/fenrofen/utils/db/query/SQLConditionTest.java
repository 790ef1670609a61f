/*
 * Checks how SQLCondition builds a WHERE clause. Conditions are joined in insertion order, each
 * later one by its own operator, and arguments keep that order across a merge. A second condition
 * without an operator throws, and placeholder lists need a positive count.
 */
package com.fenrofen.utils.db.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLConditionTest {

    @Test
    public void conditionsJoinWithTheirOperatorsAndKeepArgumentOrder() {
        SQLCondition c = new SQLCondition();
        // The first condition may have a null operator because nothing precedes it.
        c.addCondition("page = ?", null, "7");
        c.addCondition("date > ?", Operator.AND, "100");
        SQLCondition d = new SQLCondition();
        // makePlaceHolders(2) is expected to give "?,?", one mark per argument.
        d.addCondition("source IN (" + SQLCondition.makePlaceHolders(2) + ")", Operator.OR, "a", "b");

        // The OR on d's first condition joins it to c's last one. size counts conditions, giving
        // 3, while the arguments number four.
        SQLCondition m = SQLCondition.merge(c, d);
        assertEquals("page = ? AND date > ? OR source IN (?,?)", m.toString());
        assertArrayEquals(new String[]{"7", "100", "a", "b"}, m.getArguments());
        assertEquals(3, m.size());
    }

    @Test(expected = NullPointerException.class)
    public void laterConditionNeedsAnOperator() {
        SQLCondition c = new SQLCondition();
        c.addCondition("a = 1", null);
        c.addCondition("b = 1", null);
    }

    @Test(expected = IllegalArgumentException.class)
    public void placeHoldersNeedAPositiveLength() {
        SQLCondition.makePlaceHolders(0);
    }
}
