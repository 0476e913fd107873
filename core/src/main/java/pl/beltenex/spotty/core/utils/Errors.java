/*
 * Lists the reasons a service or its groups can be refused, with helpers that turn them into their
 * names.
 */
package pl.beltenex.spotty.core.utils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Reasons a service or its groups are refused.
 */
public enum Errors {
    SERVICE_ALREADY_EXISTS,
    ONDEMAND_GROUP_ALREADY_EXISTS,
    TOO_MANY_GROUPS_FOR_SERVICE,
    TOO_FEW_GROUPS_FOR_SERVICE,
    TWO_ONDEMAND_GROUPS_FOR_SERVICE,
    TWO_SPOT_GROUPS_FOR_SERVICE,
    UNABLE_TO_RECOGNIZE_GROUPS;

    public static List<String> allOf(List<Errors> errors) {
        // Keeps the input order; an empty list gives an empty list.
        return errors.stream().map(Errors::name).collect(Collectors.toList());
    }

    public static String firstOf(List<Errors> errors) {
        // Throws IndexOutOfBoundsException on an empty list, so call it only when there is at
        // least one error.
        return errors.get(0).name();
    }
}
