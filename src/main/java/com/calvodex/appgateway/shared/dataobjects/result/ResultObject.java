package com.calvodex.appgateway.shared.dataobjects.result;

import java.util.Objects;

/**
 * Outcome of an operation: whether it succeeded and the data it gave.
 */
public record ResultObject<T>(boolean status, T resultData) {

    /**
     * @return true when the data is null or a blank String.
     */
    public boolean isNullOrEmpty() {
        return Objects.isNull(resultData) || (resultData instanceof String text && text.isBlank());
    }
}
