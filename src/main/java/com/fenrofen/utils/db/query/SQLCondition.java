/*
 * Joins SQL condition strings in the order added, each after the first preceded by its AND or OR,
 * while collecting bound argument values in one list. Argument order must follow the order of the
 * '?' placeholders in the rendered text, since getArguments returns the values as they were added.
 */
package com.fenrofen.utils.db.query;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ***********************************************************************************************
 * *****************  HELPER CLASS TO CREATE SIMPLE CONDITIONS FOR SQL QUERY *********************
 * *********************************************************************************************
 */
public class SQLCondition {
    /**
     * The first pair's operator is never rendered, so it may be null; each later operator links
     * its condition to the previous one.
     */
    private ArrayList<Pair<String, Operator>> conditions = new ArrayList<>();
    private ArrayList<String> args = new ArrayList<>();

    public void addCondition(String condition, Operator operator, String... arguments) {
        if (this.conditions.size() > 0)
            if (operator == null)
                throw new NullPointerException(
                        "The condition needs a valid operator to be associated with its previous condition");
        this.conditions.add(new Pair<String, Operator>(condition, operator));
        this.args.addAll(Arrays.asList(arguments));
    }

    @Override
    public String toString() {
        return getSQL();
    }

    public void addArgument(String argument) {
        this.args.add(argument);
    }

    public void addArguments(String... arguments) {
        this.args.addAll(Arrays.asList(arguments));
    }

    public String[] getArguments() {
        return this.args.toArray(new String[this.args.size()]);
    }

    public int size() {
        return this.conditions.size();
    }

    public String getSQL() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < this.conditions.size(); i++) {
            Pair<String, Operator> condition = this.conditions.get(i);
            // Conditions a, then b with OR, render as "a OR b"; no parentheses are added, so mixed
            // operators follow SQL precedence.
            if (i > 0) sb.append(String.format(" %s ", condition.second));
            sb.append(condition.first);
        }

        return sb.toString();
    }

    /**
     * Each later input's first condition keeps its own stored operator, which then joins it to the
     * previous input's last condition.
     */
    public static SQLCondition merge(SQLCondition... conditions) {
        SQLCondition merge = new SQLCondition();

        for (SQLCondition condition : conditions) {
            merge.conditions.addAll(condition.conditions);
            merge.args.addAll(condition.args);
        }

        return merge;
    }

    public static String makePlaceHolders(int len) {
        if (len <= 0) {
            throw new IllegalArgumentException("Invalid placeholders length. Must be greater than 0");
        } else {
            // Capacity is exact: len 3 gives "?,?,?", five characters.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");

            for (int i = 1; i < len; ++i) {
                sb.append(",?");
            }

            return sb.toString();
        }
    }

}
