/*
 * Contract shared by the validators: an empty error list means valid.
 */
package pl.beltenex.spotty.core.validate;

import java.util.List;

import pl.beltenex.spotty.core.utils.Errors;

public interface Validator<T> {
    List<Errors> validate(T item);
}
