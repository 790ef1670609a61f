/*
 * Operators that join a condition to the one before it.
 */
package com.fenrofen.utils.db.query;

public enum Operator {
    AND, OR;

}
