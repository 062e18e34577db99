// Stand-in for the money mod's account id: a namespace and a UUID, written "namespace:uuid".
package com.obnerel.money.api;

import java.util.UUID;

public record AccountId(String namespace, UUID id) {

    public static AccountId of(String namespace, UUID id) {
        return new AccountId(namespace, id);
    }

    /** The id written by {@link #toString}, or null when the text is not one. */
    public static AccountId parse(String text) {
        int colon = text.lastIndexOf(':');
        if (colon <= 0) return null;
        try {
            return new AccountId(text.substring(0, colon), UUID.fromString(text.substring(colon + 1)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return namespace + ":" + id;
    }
}
