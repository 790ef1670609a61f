/*
 * Defines the e-commerce tables: categories and products per store, a product's images and
 * options, the values of each option, purchases, and a page's images. Ids come from the JSON,
 * because no column here is marked to be skipped. Only option values and page images declare
 * foreign keys.
 */
package com.oa.client.model.table.module;

import com.fenrofen.utils.db.Table;
import com.oa.client.model.table.Page;

/**
 * A container only; Tables reads its nested Table classes.
 */
public class ECommerceTables {

    /**
     * Categories of a store; parent is the id of the enclosing category.
     */
    public static final class ECommerceCategoriesData extends Table {

        public static final String _tablename = "ECOMMERCE_CATEGORIES";

        public static final Column ID = new Column("id", ColumnType.INTEGER);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column PARENT = new Column("parent", ColumnType.INTEGER);
        public static final Column SOURCE_STORE = new Column("source_store", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        /**
         * A String, not a Column, so Tables leaves it out of the schema and out of JSON mapping.
         * It is ordering text built from NAME.
         */
        public static final String DEFAULT_ORDER = NAME + " ASC";

        /**
         * Keyed by id and store together, so one id can be used in two stores.
         */
        protected static final PrimaryKey pk = new PrimaryKey(ID, SOURCE_STORE);
    }

    /**
     * Products of a store; category holds the ids of its categories between pipes, e.g. "|3|12|".
     */
    public static final class ECommerceProductsData extends Table {

        public static final String _tablename = "ECOMMERCE_PRODUCTS";

        public static final Column ID = new Column("id", ColumnType.INTEGER);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column DESCRIPTION = new Column("description", ColumnType.TEXT);
        public static final Column PRICE = new Column("price", ColumnType.TEXT);
        /**
         * Every id is enclosed by pipes, so the text "|3|" occurs in "|3|12|" but not in "|13|".
         */
        public static final Column CATEGORY = new Column("category", ColumnType.TEXT);
        public static final Column SOURCE_STORE = new Column("source_store", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        public static final String DEFAULT_ORDER = NAME + " ASC";

        protected static final PrimaryKey pk = new PrimaryKey(ID, SOURCE_STORE);
    }

    /**
     * Images of a product (pid).
     */
    public static final class ECommerceProductImages extends Table {

        public static final String _tablename = "ECOMMERCE_PRODUCT_IMAGES";

        public static final Column ID = new Column("id", ColumnType.INTEGER);
        /**
         * Required, but declared without a foreign key.
         */
        public static final Column PID = new Column("pid", ColumnType.INTEGER, ColumnConstraint.NOTNULL);
        public static final Column URL = new Column("url", ColumnType.TEXT);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
    }

    /**
     * Options of a product (a size, a colour); their values are in ECOMMERCE_PRODUCT_OPTIONS_VALUES.
     */
    public static final class ECommerceProductOptions extends Table {

        public static final String _tablename = "ECOMMERCE_PRODUCT_OPTIONS";

        public static final Column ID = new Column("id", ColumnType.INTEGER);
        public static final Column OPTION_ID = new Column("option_id", ColumnType.INTEGER);
        /**
         * Required; the schema declares no foreign key for it.
         */
        public static final Column PRODUCT_ID = new Column("product_id", ColumnType.INTEGER, ColumnConstraint.NOTNULL);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column TYPE = new Column("type", ColumnType.TEXT);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
    }

    /**
     * Values of a product option (option_id is ECOMMERCE_PRODUCT_OPTIONS.id).
     */
    public static final class ECommerceProductOptionsValues extends Table {

        public static final String _tablename = "ECOMMERCE_PRODUCT_OPTIONS_VALUES";

        public static final Column ID = new Column("id", ColumnType.INTEGER);
        /**
         * Required; fk_option ties it to ECOMMERCE_PRODUCT_OPTIONS.id.
         */
        public static final Column OPTION_ID = new Column("option_id", ColumnType.INTEGER, ColumnConstraint.NOTNULL);
        public static final Column VALUE_ID = new Column("value_id", ColumnType.INTEGER);
        public static final Column NAME = new Column("name", ColumnType.TEXT);
        public static final Column PRICE = new Column("price", ColumnType.TEXT);
        public static final Column PRICE_TYPE = new Column("price_type", ColumnType.TEXT);

        protected static final PrimaryKey pk = new PrimaryKey(ID);
        /**
         * The only foreign key in this file that points at a table other than PAGE.
         */
        protected static final ForeignKey fk_option = new ForeignKey(OPTION_ID).REFERENCES(ECommerceProductOptions._tablename, ECommerceProductOptions.ID);
    }

    /**
     * Purchases made in a store.
     */
    public static final class ECommercePurchaseHistorical extends Table {

        public static final String _tablename = "ECOMMERCE_HISTORICAL";

        /**
         * The only column, with no primary key, so the table gets one column and repeated rows are
         * kept.
         */
        public static final Column SOURCE_STORE = new Column("source_store", ColumnType.TEXT, ColumnConstraint.NOTNULL);
    }

    /**
     * Images shown on an e-commerce page.
     */
    public static final class ECommercePageImages extends Table {

        public static final String _tablename = "ECOMMERCE_PAGE_IMAGES";

        @ForeignField
        public static final Column PAGE = new Column("page", ColumnType.TEXT, ColumnConstraint.NOTNULL);

        /**
         * With PAGE as its only column and no primary key, the same page can appear in many rows.
         */
        protected static final ForeignKey fk_module = new ForeignKey(PAGE).REFERENCES(Page._tablename, Page.PAGE_ID);
    }
}
