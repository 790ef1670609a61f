package com.oa.client.ui.module;

/**
 * The contact page. Its rows are the actions DataHelper.performContactAction runs for the tapped row.
 */
public class ModuleContactFragment {

    public enum Row {
        LOCATION, PHONE, MAIL, TWITTER, FACEBOOK
    }
}
