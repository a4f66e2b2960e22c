/*
 * Immutable request pairing a method string with a Parameter that holds an app id, an optional
 * action and a list of product ids. Both types are built only through static factories, because
 * their constructors are private.
 */
package com.zennobex.android.IG2Platform;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {

    private CommandRequest(final String method, final Parameter param) {
        this.method = method;
        this.param = param;
    }

    public final String method;
    public final Parameter param;

    public static CommandRequest makeRequest(final String method, final Parameter param) {
        return new CommandRequest(method, param);
    }

    public static class Parameter {
        public final String appid;
        public final String action;
        /**
         * The list reference is final but its contents can still change; it starts empty and each
         * constructor copies the varargs into it.
         */
        public final List<String> product_id = new ArrayList<String>();

        private Parameter(final String appid, final String... pid) {
            this.appid = appid;
            this.action = null;
            // A null array leaves the list empty, while null elements inside a non-null array are
            // still added.
            if (pid != null) {
                for (String item : pid) {
                    this.product_id.add(item);
                }
            }
        }

        private Parameter(final String appid, final String action, final String... pid) {
            this.appid = appid;
            this.action = action;
            if (pid != null) {
                for (String item : pid) {
                    this.product_id.add(item);
                }
            }
        }

        /**
         * Calls that end in plain strings resolve to this overload, so action stays null; to set
         * an action the caller must pass an explicit String[] to the other overload.
         */
        public static Parameter makeParam(final String appid, final String... pid) {
            return new Parameter(appid, pid);
        }

        public static Parameter makeParam(final String appid, final String action, final String[] pid) {
            return new Parameter(appid, action, pid);
        }
    }

}
