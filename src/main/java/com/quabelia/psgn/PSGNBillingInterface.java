/*
 * Declares no methods, so implementing it adds only the type.
 */
package com.quabelia.psgn;

public interface PSGNBillingInterface {
}
