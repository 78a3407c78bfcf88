/*
 * Request kinds passed to YDClient; FORM_QUERY chooses between search and fetch by id.
 */
package com.syvono.server.aliwork;

public class YDConf {

    public enum FORM_QUERY {
        retrieve_search_form, retrieve_id
    }

    public enum FORM_OPERATION {
        update
    }
}
