package com.oa.client.ui.module.ecommerce;

/**
 * The e-commerce page. No tab opens it yet; its product type is the item of the cart rows
 * (Holder.ECommerceCartHolder).
 */
public class ModuleECommerceFragment {

    public static class Product {
    }
}
